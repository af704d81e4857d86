/*
 * Shows the tournament detail screen for the id taken from the entry's arguments, with back
 * popping the tab stack and results passed to the caller's callback. Enrolling hands the shared
 * pending-enroll and pending-details states, the coroutine scope and the snackbar host to
 * requestEnroll, so whatever it does lands in state the caller owns.
 */
package com.fenrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenrenor.app.network.Tournament
import kotlinx.coroutines.CoroutineScope

/**
 * Pantalla de detalle del torneo del shell principal; la inscripción se delega en
 * [requestEnroll].
 */
@Composable
internal fun MainScreenTournamentDetailContent(
    animatedVisibilityScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    dashboard: DashboardViewModel,
    tabNavController: NavHostController,
    scope: CoroutineScope,
    onOpenResults: (Int) -> Unit,
    pendingEnroll: MutableState<Tournament?>,
    pendingDetails: MutableState<Tournament?>,
    snackbarHostState: SnackbarHostState,
) {
    // With no arguments the composable emits nothing; a missing tournamentId key reads as 0.
    val args = entry.arguments ?: return
    // onEnroll forwards the tournament the screen gives it, not one looked up again by
    // tournamentId.
    TournamentDetailScreen(
        dashboard = dashboard,
        tournamentId = args.getInt("tournamentId"),
        onBack = { tabNavController.popBackStack() },
        onEnroll = { tournament ->
            requestEnroll(
                dashboard = dashboard,
                scope = scope,
                pendingEnroll = pendingEnroll,
                pendingDetails = pendingDetails,
                snackbarHostState = snackbarHostState,
                tournament = tournament,
            )
        },
        onOpenResults = { id -> onOpenResults(id) },
    )
}
