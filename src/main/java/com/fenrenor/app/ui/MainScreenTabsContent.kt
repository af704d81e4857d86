/*
 * Sets up the main screen's NavHost on tabNavController, with the five tab routes from MainTabs
 * and the payment and detail routes, which take an integer tournamentId. Each destination gets the
 * shared dashboard view model. The home, tournaments and detail destinations also share the scope,
 * pendingEnroll, pendingDetails and the snackbar host, so a value one of them writes to those
 * states can be read by the others. The graph builder is remembered, so recomposing with the same
 * keyed inputs hands NavHost the same lambda.
 */
package com.fenrenor.app.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.fenrenor.app.network.Tournament

import kotlinx.coroutines.CoroutineScope

/**
 * Contenido principal de MainScreen: las 5 pestañas y las rutas de pago y detalle.
 */
@Composable
internal fun MainScreenTabsContent(
    tabNavController: NavHostController,
    dashboard: DashboardViewModel,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    scope: CoroutineScope,
    onOpenResults: (Int) -> Unit,
    pendingEnroll: MutableState<Tournament?>,
    pendingDetails: MutableState<Tournament?>,
    snackbarHostState: SnackbarHostState,
) {
    val tabModifier = Modifier.fillMaxSize()
    // Only the listed parameters are keys: pendingEnroll, pendingDetails and snackbarHostState are
    // captured from the composition that first built the lambda, so passing new instances of them
    // alone does not rebuild the graph.
    val builder: NavGraphBuilder.() -> Unit = remember(
        dashboard, onOpenProfile, onOpenNotifications, scope,
        tabNavController, onOpenResults,
    ) {
        {
            // Start destination; it is the back-stack entry for this route, passed down to the
            // screen.
            composable(MainTabs.INICIO) {
                MainScreenHomeEntry(
                    entry = it,
                    dashboard = dashboard,
                    onOpenProfile = onOpenProfile,
                    onOpenNotifications = onOpenNotifications,
                    scope = scope,
                    tabNavController = tabNavController,
                    pendingEnroll = pendingEnroll,
                    pendingDetails = pendingDetails,
                    snackbarHostState = snackbarHostState,
                )
            }
            composable(MainTabs.TORNEOS) {
                MainScreenTorneosEntry(
                    entry = it,
                    dashboard = dashboard,
                    scope = scope,
                    tabNavController = tabNavController,
                    pendingEnroll = pendingEnroll,
                    pendingDetails = pendingDetails,
                    snackbarHostState = snackbarHostState,
                )
            }
            // Inside these entries, this is the destination's animated content scope, which is
            // passed on as the animated visibility scope.
            composable(MainTabs.REGISTROS) {
                MainScreenRegistrosContent(
                    animatedVisibilityScope = this,
                    entry = it,
                    dashboard = dashboard,
                    tabNavController = tabNavController,
                    onOpenResults = onOpenResults,
                )
            }
            composable(MainTabs.BANCA) {
                MainScreenBancaContent(animatedVisibilityScope = this, entry = it, dashboard = dashboard)
            }
            composable(MainTabs.GUIA) {
                MainScreenGuideContent(animatedVisibilityScope = this, entry = it, tabNavController = tabNavController)
            }
            // The IntType argument lets MainTabs.payment(12), which builds payment/12, match this
            // pattern and deliver the Int 12 in the entry's arguments.
            composable(
                route = MainTabs.PAYMENT,
                arguments = listOf(navArgument("tournamentId") { type = NavType.IntType }),
            ) { entry ->
                MainScreenPaymentContent(
                    animatedVisibilityScope = this,
                    entry = entry,
                    dashboard = dashboard,
                    tabNavController = tabNavController,
                )
            }
            // Same integer argument scheme as the payment route; paths are built with
            // MainTabs.detail(id).
            composable(
                route = MainTabs.DETAIL,
                arguments = listOf(navArgument("tournamentId") { type = NavType.IntType }),
            ) { entry ->
                MainScreenTournamentDetailContent(
                    animatedVisibilityScope = this,
                    entry = entry,
                    dashboard = dashboard,
                    tabNavController = tabNavController,
                    scope = scope,
                    onOpenResults = onOpenResults,
                    pendingEnroll = pendingEnroll,
                    pendingDetails = pendingDetails,
                    snackbarHostState = snackbarHostState,
                )
            }
        }
    }
    // All four transition lambdas return None, so changing tabs, opening detail or payment, and
    // popping back all swap content with no animation.
    NavHost(
        navController = tabNavController,
        startDestination = MainTabs.INICIO,
        modifier = tabModifier,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
        builder = builder,
    )
}
