/*
 * Draws the main authentication button, a full-width, 52 dp tall Material button. Its own
 * container is transparent, so a Row behind its content paints a horizontal gradient: purple while
 * usable and grey otherwise. The private content class picks what goes in that Row: a white
 * spinner while loading, or else the optional leading icon, the label and the optional trailing
 * icon. Loading also disables the button, so a second tap cannot fire onClick during a pending
 * action.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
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
     * An extension on RowScope, so the pieces sit in the caller's centered Row. It must be entered
     * through with(...), as the call site below does.
     */
    @Composable
    fun RowScope.Content() {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // Each icon brings its own 8 dp spacer, so a missing icon leaves no stray gap beside
            // the label.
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

/** Botón principal con gradiente púrpura; gris mientras está deshabilitado. */
@Composable
fun GradientAuthButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    shape: Shape = RoundedCornerShape(16.dp),
) {
    // Loading counts as disabled: enabled = true with loading = true still gives active = false,
    // which turns off clicks and switches the gradient to grey.
    val active = enabled && !loading
    // Padding is zeroed and both container colors are transparent, so the gradient Row below fills
    // the whole button shape instead of sitting inside Material's default padding.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = active,
        shape = shape,
        contentPadding = PaddingValues(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color.White.copy(alpha = 0.55f),
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (active) {
                        Brush.horizontalGradient(listOf(FenreNorColors.purpleDeep, FenreNorColors.purpleBright))
                    } else {
                        Brush.horizontalGradient(listOf(Color(0xFF3A3F4B), Color(0xFF4B5160)))
                    },
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            with(GradientAuthButtonContent(loading, leadingIcon, text, trailingIcon)) { Content() }
        }
    }
}
