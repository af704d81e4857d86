package com.fenrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Ruta "Banca" del shell principal; usa el [DashboardViewModel] compartido.
 */
@Composable
internal fun MainScreenBancaContent(
    animatedVisibilityScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    dashboard: DashboardViewModel,
) {
    // Banca reads everything from the shared dashboard and takes no route arguments.
    BancaScreen(dashboard)
}
