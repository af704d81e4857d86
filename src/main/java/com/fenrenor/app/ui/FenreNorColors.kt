package com.fenrenor.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Paleta de identidad de ARENA KILL: púrpura eléctrico sobre fondos oscuros,
 * con colores de estado y paletas para avatares.
 */
object FenreNorColors {
    // Púrpura eléctrico
    val purpleBright = Color(0xFFB14BFF)      // púrpura eléctrico
    val purpleDeep = Color(0xFF7C3AED)        // púrpura profundo
    val purpleAccent = Color(0xFFD8B4FE)      // lila claro
    val purpleNeon = Color(0xFFA855F7)        // púrpura neón

    // Fondos y superficies
    val backgroundDeep = Color(0xFF090B10)
    val surfaceCard = Color(0xFF14171F)
    val fieldContainer = Color(0x66171A22)    // oscuro translúcido
    val textSecondary = Color(0xFFAEB4C0)

    // Colores de estado
    val danger = Color(0xFFF87171)
    val warning = Color(0xFFFB923C)
    val caution = Color(0xFFFACC15)
    val success = Color(0xFF4ADE80)

    /** Gradientes de avatar; se elige uno según la semilla. */
    val AvatarPalettes: List<List<Color>> = listOf(
        listOf(Color(0xFF7C3AED), Color(0xFFB14BFF)), // púrpura eléctrico
        listOf(Color(0xFF0EA5E9), Color(0xFF2563EB)), // azul cielo a azul
        listOf(Color(0xFFF59E0B), Color(0xFFF97316)), // ámbar a naranja
        listOf(Color(0xFF10B981), Color(0xFF059669)), // esmeralda a verde
        listOf(Color(0xFFEC4899), Color(0xFFDB2777)), // rosa
    )

    /** Colores sólidos de avatar; se elige uno según la semilla. */
    val AvatarFlatColors: List<Color> = listOf(
        Color(0xFF6D28D9), Color(0xFF0369A1), Color(0xFFB45309), Color(0xFF047857), Color(0xFFBE185D),
    )

    fun avatarBrush(seed: String?): Brush {
        // floorMod keeps the index between 0 and size - 1 even for a negative hashCode: -7 with
        // five palettes gives 3, where % would give -2. A null seed picks the same entry as an
        // empty one, and a given seed always picks the same entry.
        val i = Math.floorMod((seed ?: "").hashCode(), AvatarPalettes.size)
        return Brush.linearGradient(AvatarPalettes[i])
    }

    fun avatarFlatColor(seed: String?): Color {
        // Both lists hold five entries, so one seed gets the same index here as in avatarBrush.
        val i = Math.floorMod((seed ?: "").hashCode(), AvatarFlatColors.size)
        return AvatarFlatColors[i]
    }
}
