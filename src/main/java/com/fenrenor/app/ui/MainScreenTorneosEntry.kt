/*
 * Hosts the tournaments list as a tab destination. Enroll taps go through requestEnroll with the
 * same shared states the home entry uses. Opening details pushes the detail route for that
 * tournament's id on the tab controller.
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
fun AnimatedContentScope.MainScreenTorneosEntry(dashboard: DashboardViewModel, scope: CoroutineScope, tabNavController: NavHostController, pendingEnroll: MutableState<Tournament?>, pendingDetails: MutableState<Tournament?>, snackbarHostState: SnackbarHostState, entry: NavBackStackEntry) {
    // Every enrollment shares one request path with the home entry.
    TorneosScreen(dashboard = dashboard, onEnrollClick = { tournament ->
        requestEnroll(dashboard, scope, pendingEnroll, pendingDetails, snackbarHostState, tournament)
    }, onOpenDetails = { tabNavController.navigate(MainTabs.detail(it.id)) })
}
