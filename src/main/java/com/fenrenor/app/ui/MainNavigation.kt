package com.fenrenor.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.fenrenor.app.network.Tournament
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Inscripción desde cualquier pestaña. Un torneo pago queda en [pendingEnroll] y MainScreen abre su
 * pago; uno gratis se inscribe ya, con [pendingDetails] ocupado mientras dura, y el resultado sale
 * en el snackbar.
 */
internal fun requestEnroll(
    dashboard: DashboardViewModel,
    scope: CoroutineScope,
    pendingEnroll: MutableState<Tournament?>,
    pendingDetails: MutableState<Tournament?>,
    snackbarHostState: SnackbarHostState,
    tournament: Tournament,
) {
    if (tournament.entryFee > 0) {
        pendingEnroll.value = tournament
        return
    }
    // A second tap while the first enrollment is in flight is ignored.
    if (pendingDetails.value != null) return
    pendingDetails.value = tournament
    dashboard.enroll(tournament)
    scope.launch {
        val result = dashboard.enrollState.first { it is EnrollUiState.Success || it is EnrollUiState.Error }
        dashboard.clearEnrollState()
        pendingDetails.value = null
        if (result is EnrollUiState.Success) {
            showEnrollSuccessSnackbar(snackbarHostState, result)
        } else {
            showEnrollErrorSnackbar(snackbarHostState, result)
        }
    }
}

/** Abre el pago de un torneo dentro del shell. */
fun NavHostController.openPayment(tournament: Tournament) {
    navigate(MainTabs.payment(tournament.id)) { launchSingleTop = true }
}

/** Cambia de pestaña conservando el estado de cada una, como la barra inferior. */
fun NavHostController.selectTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Vuelve a Inicio descartando lo abierto encima. */
fun NavHostController.goHome() {
    navigate(MainTabs.INICIO) {
        popUpTo(graph.findStartDestination().id) { inclusive = false }
        launchSingleTop = true
    }
}
