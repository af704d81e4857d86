/*
 * Effect result that calls dashboard.releaseSeat with its stored tournament id when the effect is
 * disposed.
 */
package com.fenrenor.app.ui

import androidx.compose.runtime.DisposableEffectResult

class ReleaseSeatOnDispose(
    private val dashboard: DashboardViewModel,
    private val tournamentId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        dashboard.releaseSeat(tournamentId)
    }
}
