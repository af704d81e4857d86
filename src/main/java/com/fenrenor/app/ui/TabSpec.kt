/*
 * Holds the route, the text label and the vector icon that describe one tab.
 */
package com.fenrenor.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabSpec(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
