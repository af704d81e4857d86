package com.fenrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Pestaña de registros del shell principal: abre el detalle de un torneo, el pago de un
 * torneo y sus resultados.
 */
@Composable
internal fun MainScreenRegistrosContent(
    animatedVisibilityScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    dashboard: DashboardViewModel,
    tabNavController: NavHostController,
    onOpenResults: (Int) -> Unit,
) {
    // Payment needs the full Tournament, not just its id, so it is looked up in the loaded list.
    // While the list is not Ready, or if the id is missing from it, the tap does nothing.
    RegistrosScreen(
        dashboard = dashboard,
        onOpenDetails = { id -> tabNavController.navigate(MainTabs.detail(id)) },
        onOpenPayment = { id ->
            val state = dashboard.tournaments.value as? LoadState.Ready
                ?: return@RegistrosScreen
            state.data.firstOrNull { it.id == id }
                ?.let { tournament -> tabNavController.openPayment(tournament) }
        },
        onOpenResults = { tournamentId -> onOpenResults(tournamentId) },
    )
}
