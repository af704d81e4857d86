/*
 * Holds one authentication step's icon, title and description text together.
 */
package com.fenrenor.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AuthStep(
    val icon: ImageVector,
    val title: String,
    val description: String,
)
