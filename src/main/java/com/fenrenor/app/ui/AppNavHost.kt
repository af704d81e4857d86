/*
 * Hosts the app's navigation graph, starting at auth or main depending on whether a token is
 * present, and turns each screen's callbacks into navigation calls. Two effects run alongside the
 * graph. One listens for session expiry, resets both view models and clears the back stack back to
 * auth. The other holds a pending notification target until a non-blank token exists, routes to
 * the matching screen, then consumes the target. The same two view models are passed to every
 * destination.
 */
package com.fenrenor.app.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.fenrenor.app.network.SessionGuard

@Composable
fun AppNavHost(
    viewModel: AuthViewModel,
    dashboard: DashboardViewModel,
    modifier: Modifier = Modifier,
) {
    val controller = rememberNavController()
    // The token sets the start destination and gates push routing, so a change to it re-runs both.
    val token by viewModel.token.collectAsStateWithLifecycle()

    // On session expiry, clear state and return to the auth screen with an empty back stack.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection lasts as long as the composable and is not restarted by
        // recomposition.
        SessionGuard.expired.collect {
            dashboard.resetForLogout()
            viewModel.expireSession()
            // Repeated expiry events while already on auth skip navigation, so no extra auth
            // entries are stacked.
            if (controller.currentDestination?.route != "auth") {
                controller.navigate("auth") {
                    // popUpTo(0) inclusive removes every entry, so Back cannot reach signed-in
                    // screens afterwards.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }

    // Notification taps: once authenticated, route to the relevant screen and consume the event.
    val pushTarget by PushNavigation.pending.collectAsStateWithLifecycle()
    // Because token is a key, a target that arrives before sign-in is not consumed by the early
    // returns and is handled once the token becomes non-blank.
    LaunchedEffect(pushTarget, token) {
        val target = pushTarget ?: return@LaunchedEffect
        if (token.isNullOrBlank()) return@LaunchedEffect // wait until signed in
        val tid = target.tournamentId
        when {
            (target.kind == "results" || target.kind == "payout") && tid != null ->
                controller.navigate(Routes.results(tid)) { launchSingleTop = true }
            // A payment target leads to the payment screen only when paymentRejected is set and an
            // id exists.
            target.kind == "payment" && target.paymentRejected && tid != null ->
                controller.navigate(Routes.payment(tid)) { launchSingleTop = true }
            // && binds tighter than ||, so this reads (kind non-empty, not "tournament", not
            // "payment") or tid is null. For example, "results" with no id lands here, while
            // "payment" with paymentRejected false and tid 5 falls through to else.
            target.kind.isNotEmpty() && target.kind != "tournament" && target.kind != "payment" || tid == null ->
                controller.navigate("main") {
                    popUpTo("main") { inclusive = false }
                    launchSingleTop = true
                }
            else -> {
                controller.navigate("main") {
                    popUpTo("main") { inclusive = false }
                    launchSingleTop = true
                }
                // The id is handed to PushNavigation only after main is on top, with the stack
                // trimmed back to main.
                PushNavigation.openTournament(tid)
            }
        }
        // Every branch reaches this, so each target is acted on once; the early returns leave it
        // pending.
        PushNavigation.consume()
    }

    // A null or blank token starts at auth; any other value starts at main.
    val startDestination = if (token.isNullOrBlank()) "auth" else "main"

    Box(modifier.fillMaxSize().background(FenreNorColors.backgroundDeep)) {
        NavHost(
            navController = controller,
            startDestination = startDestination,
            modifier = Modifier.fillMaxSize(),
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            composable("auth") {
                AuthScreen(
                    viewModel = viewModel,
                    onAuthSuccess = {
                        dashboard.refreshAll()
                        controller.navigate("main") {
                            // Removing auth means Back from main does not return to the login
                            // screen.
                            popUpTo("auth") { inclusive = true }
                        }
                    },
                    onGoogleAuthClick = viewModel::loginWithGoogle,
                )
            }
            composable("main") {
                MainScreen(
                    viewModel = dashboard,
                    onOpenProfile = { controller.navigate("profile") },
                    onOpenNotifications = { controller.navigate("notifications") },
                    onOpenResults = { id -> controller.navigate(Routes.results(id)) },
                )
            }
            composable(
                route = "results/{tournamentId}",
                arguments = listOf(navArgument("tournamentId") { type = NavType.IntType })
            ) { stackEntry ->
                val id = stackEntry.arguments?.getInt("tournamentId") ?: return@composable
                TournamentResultsScreen(
                    viewModel = dashboard,
                    tournamentId = id,
                    onBack = { controller.popBackStack() },
                )
            }
            // The argument is parsed from Routes.PAYMENT, so that route must contain the
            // {tournamentId} placeholder. Both onBack and onHome pop a single entry.
            composable(
                route = Routes.PAYMENT,
                arguments = listOf(navArgument("tournamentId") { type = NavType.IntType })
            ) { stackEntry ->
                PaymentScreen(
                    dashboard = dashboard,
                    tournamentId = stackEntry.arguments?.getInt("tournamentId") ?: return@composable,
                    onBack = { controller.popBackStack() },
                    onHome = { controller.popBackStack() },
                )
            }
            composable("profile") {
                ProfileScreen(
                    dashboard = dashboard,
                    authViewModel = viewModel,
                    onBack = { controller.popBackStack() },
                    onLogout = {
                        dashboard.resetForLogout()
                        viewModel.logout()
                        controller.navigate("auth") { popUpTo(0) { inclusive = true } }
                    },
                )
            }
            composable("notifications") {
                NotificationsScreen(
                    viewModel = dashboard,
                    onBack = { controller.popBackStack() },
                )
            }
        }
    }
}
