/*
 * Hosts the tab navigation and draws the bottom bar over it, with the tab content as the blur
 * source behind the bar. It also shows a hint bubble over the guide tab while the profile says the
 * guide is unseen, and a snackbar host for enrollment results. Effects keyed on shared state carry
 * one-shot requests: a paid enrollment left in pendingEnroll by requestEnroll opens the payment
 * screen, and a tournament id from PushNavigation opens its detail. Each request is cleared or
 * consumed before navigating, so it is handled once.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fenrenor.app.network.Player
import com.fenrenor.app.network.Tournament
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/**
 * Shell principal: las pestañas con su barra inferior difuminada, el snackbar de las
 * inscripciones y lo que piden las pushes (abrir un torneo).
 */
@Composable
fun MainScreen(
    viewModel: DashboardViewModel,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenResults: (Int) -> Unit,
) {
    val tabNavController = rememberNavController()
    val hazeState = remember { HazeState() }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Written by requestEnroll for paid tournaments and read by the effect below. Both pending
    // holders outlive recompositions but not this composable.
    val pendingEnroll = remember { mutableStateOf<Tournament?>(null) }
    val pendingDetails = remember { mutableStateOf<Tournament?>(null) }
    // Handed to the bottom bar and read for the bubble position; while it is null, no bubble is
    // drawn.
    val guideTabBounds = remember { mutableStateOf<Rect?>(null) }
    val currentRoute = tabNavController.currentBackStackEntryAsState().value?.destination?.route
    val profile by viewModel.profile.collectAsStateWithLifecycle()
    val pushTournament by PushNavigation.tournament.collectAsStateWithLifecycle()

    // A paid tournament asked for enrollment: its payment screen reserves the seat.
    LaunchedEffect(pendingEnroll.value) {
        // Clearing the holder relaunches this effect with a null key, and that run returns at
        // once. It also lets the same tournament be requested again later.
        val tournament = pendingEnroll.value ?: return@LaunchedEffect
        pendingEnroll.value = null
        tabNavController.openPayment(tournament)
    }
    LaunchedEffect(pushTournament) {
        val id = pushTournament ?: return@LaunchedEffect
        // Consumed before navigating, so the same push does not reopen the detail when the effect
        // runs again.
        PushNavigation.consumeTournament()
        tabNavController.navigate(MainTabs.detail(id)) { launchSingleTop = true }
    }
    LaunchedEffect(currentRoute) {
        // Runs each time the route changes to the guide tab, including after the bubble is tapped.
        if (currentRoute == MainTabs.GUIA) viewModel.markGuideSeen()
    }

    Box(Modifier.fillMaxSize().background(FenreNorColors.backgroundDeep)) {
        // The tabs are the haze source, which is what the bottom bar, drawn on top, blurs behind
        // it.
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            MainScreenTabsContent(
                tabNavController = tabNavController,
                dashboard = viewModel,
                onOpenProfile = onOpenProfile,
                onOpenNotifications = onOpenNotifications,
                scope = scope,
                onOpenResults = onOpenResults,
                pendingEnroll = pendingEnroll,
                pendingDetails = pendingDetails,
                snackbarHostState = snackbarHostState,
            )
        }
        Box(Modifier.align(Alignment.BottomCenter)) {
            MainScreenBottomBar(hazeState, tabNavController, guideTabBounds)
        }
        // Defaults to seen while the profile is not Ready or has no player, so the bubble never
        // flashes up before the profile loads.
        val guideSeen = ((profile as? LoadState.Ready<Player?>)?.data)?.guideSeen ?: true
        val bounds = guideTabBounds.value
        if (!guideSeen && bounds != null && currentRoute != MainTabs.GUIA) {
            val density = LocalDensity.current
            // Tab bounds are in pixels and are converted to dp. Example: a tab centred at 540 px
            // on a density of 3 is at 180 dp, so the bubble starts at x = 100 dp, and it sits 44
            // dp above the tab's top.
            Text(
                text = "¡Nuevo! Mirá la guía",
                modifier = Modifier
                    .offset(
                        x = with(density) { bounds.center.x.toDp() } - 80.dp,
                        y = with(density) { bounds.top.toDp() } - 44.dp,
                    )
                    .clip(RoundedCornerShape(12.dp))
                    .background(FenreNorColors.purpleDeep)
                    .clickable { tabNavController.selectTab(MainTabs.GUIA) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The 84 dp bottom padding keeps snackbars above the overlaid bottom bar.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 84.dp),
        )
    }
}
