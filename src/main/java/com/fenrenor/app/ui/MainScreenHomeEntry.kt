/*
 * Hosts the home screen as a tab destination and wires its callbacks. Enroll requests go to
 * requestEnroll with the shared pending-tournament states and snackbar host. Detail and payment
 * actions navigate on the tab controller, so those screens open inside the tab host.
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

@Composable
fun AnimatedContentScope.MainScreenHomeEntry(dashboard: DashboardViewModel, onOpenProfile: () -> Unit, onOpenNotifications: () -> Unit, scope: CoroutineScope, tabNavController: NavHostController, pendingEnroll: MutableState<Tournament?>, pendingDetails: MutableState<Tournament?>, snackbarHostState: SnackbarHostState, entry: NavBackStackEntry) {
    HomeScreen(
        dashboard = dashboard,
        onOpenProfile = onOpenProfile,
        onOpenNotifications = onOpenNotifications,
        onTournamentUniversal = { tournament ->
            requestEnroll(dashboard, scope, pendingEnroll, pendingDetails, snackbarHostState, tournament)
        },
        onOpenTournamentDetail = { tournament ->
            tabNavController.navigate(MainTabs.detail(tournament.id))
        },
        onOpenPayment = { tabNavController.openPayment(it) }
    )
}
