/*
 * Connects the bottom bar to tab navigation: the bar gets the current route to mark the active
 * tab, its reported tab bounds are stored for the guide, and tab taps go to selectTab.
 */
package com.fenrenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import dev.chrisbanes.haze.HazeState

@Composable
fun MainScreenBottomBar(hazeState: HazeState, tabNavController: NavHostController, guideTabBounds: MutableState<Rect?>) {
    // The route is null until the back stack has an entry, and reading it as state makes the bar
    // recompose on each navigation.
    ArenaBottomBar(hazeState = hazeState, currentRoute = tabNavController.currentBackStackEntryAsState().value?.destination?.route, onTabBoundsChanged = { rect -> guideTabBounds.value = rect
                                }, onNavigateToMainTab = { route -> tabNavController.selectTab(route) })
}
