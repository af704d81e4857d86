/*
 * Refreshes tournaments and registrations, and optionally one tournament's leaderboard, each in
 * its own coroutine launched in the given scope.
 */
package com.fenrenor.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DashboardViewModelRefreshResultsNow(
    private val includeLeaderboard: Boolean,
    private val model: DashboardViewModel,
    private val tournamentId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Each launch returns immediately, so invoke completes without waiting and the refreshes
        // run concurrently.
        scope.launch {
            DashboardViewModelRefreshResultsNowTournaments(model).execute()
        }
        scope.launch {
            DashboardViewModelRefreshResultsNowRegistrations(model).execute()
        }
        // Only the leaderboard refresh depends on the flag and the tournament id.
        if (includeLeaderboard) {
            scope.launch {
                DashboardViewModelRefreshResultsNowLeaderboard(model, tournamentId).execute()
            }
        }
    }
}
