package com.fenrenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Contenido del botón principal (gradiente) con spinner en loading. */
private class GradientAuthButtonContent(
    private val loading: Boolean,
    private val leadingIcon: ImageVector?,
    private val text: String,
    private val trailingIcon: ImageVector?,
) {
    /**
     * Extends RowScope, so it must be called from a Row's content.
     */
    @Composable
    fun RowScope.Content() {
        // Loading shows only the white spinner, hiding the text and both icons.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // Each icon brings its own 8 dp spacer on the side facing the text, so a null icon
            // leaves no stray gap.
            leadingIcon?.let {
                Icon(it, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            trailingIcon?.let {
                Spacer(modifier = Modifier.width(8.dp))
                Icon(it, contentDescription = null, modifier = Modifier.size(20.dp))
            }
        }
    }
}
