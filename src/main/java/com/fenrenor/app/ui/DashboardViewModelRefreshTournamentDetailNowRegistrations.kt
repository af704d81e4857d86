/*
 * Refreshes registrations by calling the model's fetchRegistrations with true; the scope argument
 * goes unused.
 */
package com.fenrenor.app.ui

import kotlinx.coroutines.CoroutineScope

internal class DashboardViewModelRefreshTournamentDetailNowRegistrations(
    private val model: DashboardViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        model.fetchRegistrations(true)
    }
}
