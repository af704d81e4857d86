/*
 * Shows the payment screen for the tournament id read from the back stack entry's arguments, with
 * back popping the tab stack and home handled by goHome.
 */
package com.fenrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Pantalla de pago de un torneo. */
@Composable
internal fun MainScreenPaymentContent(
    animatedVisibilityScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    dashboard: DashboardViewModel,
    tabNavController: NavHostController,
) {
    // Without arguments nothing is drawn; a missing tournamentId key reads as 0.
    val args = entry.arguments ?: return
    PaymentScreen(
        dashboard = dashboard,
        tournamentId = args.getInt("tournamentId"),
        onBack = { tabNavController.popBackStack() },
        onHome = { tabNavController.goHome() },
    )
}
