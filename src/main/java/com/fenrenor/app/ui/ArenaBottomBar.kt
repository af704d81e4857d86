/*
 * Draws the main tab bar from a fixed list of five tabs and highlights the tab whose route equals
 * currentRoute. A tap on another tab passes that tab's route to the caller, which owns navigation,
 * and a tap on the selected tab does nothing. Only the Guía tab reports its bounds in root
 * coordinates, each time it is positioned, so the caller can point at it.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

/**
 * List order is the left-to-right order on screen; each route must equal the route string the
 * caller passes as currentRoute, or no tab lights up.
 */
private val TABS = listOf(
    TabSpec(MainTabs.INICIO, "Inicio", Icons.Filled.Home),
    TabSpec(MainTabs.TORNEOS, "Torneos", Icons.Filled.EmojiEvents),
    TabSpec(MainTabs.REGISTROS, "Registros", Icons.AutoMirrored.Filled.ListAlt),
    TabSpec(MainTabs.BANCA, "Pagos", Icons.Filled.AccountBalance),
    TabSpec(MainTabs.GUIA, "Guía", Icons.AutoMirrored.Filled.MenuBook),
)

/**
 * Barra inferior de las cinco pestañas sobre el contenido difuminado. Informa dónde quedó la
 * pestaña Guía para señalarla.
 */
@Composable
fun ArenaBottomBar(
    hazeState: HazeState,
    currentRoute: String?,
    onTabBoundsChanged: (Rect) -> Unit,
    onNavigateToMainTab: (String) -> Unit,
) {
    // hazeEffect blurs whatever shares this HazeState behind the bar, and navigationBarsPadding
    // keeps the tabs above the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hazeEffect(state = hazeState, style = HazeDefaults.style(backgroundColor = FenreNorColors.backgroundDeep))
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        TABS.forEach { tab ->
            val selected = currentRoute == tab.route
            val color = if (selected) FenreNorColors.purpleBright else FenreNorColors.textSecondary
            // weight(1f) gives every tab an equal share of the width, and the clickable guard
            // keeps a tap on the current tab from sending its route again.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { if (!selected) onNavigateToMainTab(tab.route) }
                    .then(
                        if (tab.route == MainTabs.GUIA) {
                            // Runs after every layout pass that places the tab, so the reported
                            // Rect follows rotation and size changes.
                            Modifier.onGloballyPositioned { onTabBoundsChanged(it.boundsInRoot()) }
                        } else Modifier,
                    )
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No content description, since the label under the icon already names the tab.
                Icon(tab.icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                Text(
                    text = tab.label,
                    color = color,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
