/*
 * Returns a suspending CoroutineScope lambda that calls refreshNow with the given dashboard and
 * refreshing state.
 */
package com.fenrenor.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun tournamentDetailPullRefresh(
    dashboard: DashboardViewModel,
    refreshing: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { refreshNow(dashboard, refreshing) }
