package com.fenrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Sección Guía del shell principal, con accesos directos a las pestañas Inicio y Torneos.
 */
@Composable
internal fun MainScreenGuideContent(
    animatedVisibilityScope: AnimatedContentScope,
    entry: NavBackStackEntry,
    tabNavController: NavHostController,
) {
    // Both shortcuts switch tabs by route string, so renaming a tab route means updating these
    // literals.
    GuideScreen(
        onGoHome = { tabNavController.selectTab("tab_inicio") },
        onGoTournaments = { tabNavController.selectTab("tab_torneos") },
    )
}
