package com.fenrenor.app.ui

/** Destino de push: sección, torneo y si el pago fue rechazado. */
data class PushTarget(
    val kind: String = "",
    val tournamentId: Int? = null,
    val paymentRejected: Boolean = false
)
