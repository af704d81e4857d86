package com.fenrenor.app.ui

import androidx.compose.ui.graphics.Color
import com.fenrenor.app.network.RealtimeClient
import com.fenrenor.app.network.Registration
import com.fenrenor.app.network.Tournament
import com.google.gson.JsonElement
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** Las inscripciones cierran 10 minutos antes del inicio cuando el backend no da el cierre. */
private const val REGISTRATION_CLOSES_BEFORE_MS = 10 * 60_000L
private val ARGENTINA = Locale("es", "AR")

/** Importe en pesos: "$ 1.500", con centavos solo si los hay ("$ 1.500,50"). */
fun formatMoney(amount: Double): String {
    val format = NumberFormat.getNumberInstance(ARGENTINA).apply {
        val digits = if (amount % 1.0 == 0.0) 0 else 2
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }
    return "$ " + format.format(amount)
}

/**
 * Premio del torneo: el texto si lo hay; si no el pozo, o el monto de `prize` (número u objeto con
 * `amount`); sin premio fijo, lo que paga cada kill.
 */
fun prizeMoney(tournament: Tournament): String {
    tournament.prizeText?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val amount = tournament.prizePool?.takeIf { it > 0 } ?: prizeAmount(tournament.prizeRaw)
    if (amount != null && amount > 0) return formatMoney(amount)
    return if (tournament.killReward > 0) "${formatMoney(tournament.killReward)} por kill" else "—"
}

private fun prizeAmount(raw: JsonElement?): Double? {
    val value = when {
        raw == null -> null
        raw.isJsonObject -> raw.asJsonObject.get("amount")
        else -> raw
    }
    return value?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble
}

/** Finalizado: terminado, cancelado o con los resultados en validación. */
fun Tournament.isFinishedTournament(): Boolean =
    status.lowercase(Locale.ROOT) in setOf("finished", "cancelled") ||
        phase.lowercase(Locale.ROOT) in setOf("finished", "settling")

/**
 * Inscripción abierta: torneo activo, sin cierre marcado por el backend y antes de la hora de
 * cierre (registration_closes_ms/at, o 10 minutos antes del inicio).
 */
fun isRegistrationOpen(tournament: Tournament, nowMs: Long = RealtimeClient.nowOnServer()): Boolean {
    if (tournament.registrationOpen == false || tournament.isFinishedTournament()) return false
    if (!tournament.status.equals("active", ignoreCase = true)) return false
    val closesMs = tournament.registrationClosesMs
        ?: DashboardDates.parse(tournament.registrationClosesAt)?.time
        ?: (tournament.startsAtMs ?: DashboardDates.parse(tournament.startTime)?.time)
            ?.minus(REGISTRATION_CLOSES_BEFORE_MS)
    return closesMs == null || nowMs < closesMs
}

/** Confirmada = pago aprobado (los torneos gratis se aprueban al inscribirse). */
fun isConfirmedRegistration(registration: Registration?): Boolean = registration?.paymentStatus == "approved"

/** Texto y color del estado de pago de una inscripción. */
fun paymentStatusLabel(status: String?): Pair<String, Color> = when (status) {
    "approved" -> "Pago aprobado" to FenreNorColors.success
    "submitted" -> "Pago en revisión" to FenreNorColors.caution
    "rejected" -> "Pago rechazado" to FenreNorColors.danger
    else -> "Pago pendiente" to FenreNorColors.warning
}

/** Texto y color de la etapa del torneo, visto por este jugador. */
fun tournamentPhaseLabel(tournament: Tournament, enrolled: Boolean): Pair<String, Color> = when {
    tournament.status.equals("cancelled", ignoreCase = true) -> "Cancelado" to FenreNorColors.danger
    tournament.phase.equals("settling", ignoreCase = true) -> "Validando resultados" to FenreNorColors.caution
    tournament.isFinishedTournament() -> "Finalizado" to FenreNorColors.textSecondary
    tournament.status.equals("live", ignoreCase = true) || tournament.phase.equals("live", ignoreCase = true) ->
        "En juego" to FenreNorColors.warning
    isRegistrationOpen(tournament) ->
        if (enrolled) "Inscripto" to FenreNorColors.success else "Inscripciones abiertas" to FenreNorColors.purpleBright
    else -> "Inscripciones cerradas" to FenreNorColors.caution
}

/** "Sábado 20 de diciembre, 21:00 hs" en la hora del teléfono; el texto original si no se puede leer. */
fun tournamentDateTimeLong(startTime: String): String {
    val date = DashboardDates.parse(startTime) ?: return startTime
    return SimpleDateFormat("EEEE d 'de' MMMM, HH:mm 'hs'", ARGENTINA).format(date)
        .replaceFirstChar { it.titlecase(ARGENTINA) }
}
