package com.fenrenor.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Bloque de dibujo sobre un [DrawScope] de la pantalla de inicio, con los valores que captura.
 */
class CountdownRingDrawer(
    val color: Long,
    val strokePx: Float,
    val showTrack: Boolean,
    val progress: State<Float>
) : Function1<DrawScope, Unit> {
    /**
     * The State itself is forwarded, not its value, so the draw can read the current value when it
     * runs.
     */
    override fun invoke(scope: DrawScope) {
        drawCountdownRing(
            color,
            strokePx,
            showTrack,
            progress,
            scope
        )
    }
}
