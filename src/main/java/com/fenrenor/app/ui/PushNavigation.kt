package com.fenrenor.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Navegación disparada desde las pushes: el destino pendiente en [pending]
 * y el torneo a abrir en [tournament].
 */
object PushNavigation {
    private val _pending = MutableStateFlow<PushTarget?>(null)
    val pending: StateFlow<PushTarget?> = _pending.asStateFlow()
    private val _tournament = MutableStateFlow<Int?>(null)
    val tournament: StateFlow<Int?> = _tournament.asStateFlow()

    /**
     * A new target replaces any unconsumed one, so only the latest is kept.
     */
    fun publish(target: PushTarget) { _pending.value = target }
    /**
     * Resetting to null stops collectors from acting on the same target twice.
     */
    fun consume() { _pending.value = null }
    fun openTournament(tournamentId: Int) { _tournament.value = tournamentId }
    fun consumeTournament() { _tournament.value = null }
}
