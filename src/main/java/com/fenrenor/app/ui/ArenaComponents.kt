/*
 * Holds the shared look of the dashboard screens: brushes and a glow text style built from
 * FenreNorColors, plus small stateless composables that take values and callbacks and emit layout,
 * so each screen keeps its own state and passes it in. The two spacers reserve room at the end of
 * scrolling content, one for screens under the floating bottom bar and one for screens without it.
 * FreeFireVerificationCard turns each FreeFireCheckState into a text, a color and an icon, and
 * draws nothing while idle. The dialog field colors use the filled field style, not the outlined
 * one of the forms.
 */
package com.fenrenor.app.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Fondo de las pantallas del tablero: violeta arriba que se funde en el fondo oscuro. */
val arenaDashboardBackground: Brush =
    Brush.verticalGradient(listOf(Color(0xFF1A0B2E), FenreNorColors.backgroundDeep, FenreNorColors.backgroundDeep))

/** Borde neón del avatar. */
val arenaNeonBorder: Brush =
    Brush.linearGradient(listOf(FenreNorColors.purpleBright, FenreNorColors.purpleNeon, FenreNorColors.purpleAccent))

/** El mismo estilo con un halo neón detrás del texto. */
fun TextStyle.glowTextStyle(): TextStyle =
    copy(shadow = Shadow(color = FenreNorColors.purpleNeon.copy(alpha = 0.8f), offset = Offset.Zero, blurRadius = 18f))

/** Tarjeta del tablero; las elevadas llevan sombra neón y fondo con degradé. */
@Composable
fun ArenaCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    elevated: Boolean = true,
    cornerRadius: Dp = 18.dp,
    borderColor: Color = FenreNorColors.purpleBright.copy(alpha = 0.28f),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is reused for shadow, clip and border so all three corners line up.
    val shape = RoundedCornerShape(cornerRadius)
    // Modifier order matters: the shadow comes before clip so it falls outside the rounded edge,
    // and clickable comes last so its ripple stays inside the clip. A non-elevated card gets a
    // two-stop gradient of one color, a flat fill, so both branches pass a Brush.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (elevated) Modifier.shadow(10.dp, shape, spotColor = FenreNorColors.purpleNeon) else Modifier)
            .clip(shape)
            .background(
                if (elevated) Brush.verticalGradient(listOf(Color(0xFF1C1430), FenreNorColors.surfaceCard))
                else Brush.verticalGradient(listOf(FenreNorColors.surfaceCard, FenreNorColors.surfaceCard)),
            )
            .border(1.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content,
    )
}

/** Estado corto en una píldora del color que lo identifica. */
@Composable
fun StatusChip(text: String, color: Color, modifier: Modifier = Modifier) {
    // Clip comes before background so the tinted fill takes the pill shape; RoundedCornerShape(50)
    // means 50 percent, which gives round ends at any height.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.55f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Cabecera de las pantallas que se abren encima: volver, el título y sus acciones. */
@Composable
fun BackHeader(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
        }
        // weight(1f) lets the title take all spare width, which pushes the actions to the right
        // edge; long titles shrink instead of pushing them off.
        Text(
            title,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        // The default actions are empty, leaving just the back button and the title.
        actions()
    }
}

/** Título de pantalla en mayúsculas con halo. */
@Composable
fun StyledScreenHeader(title: String) {
    Text(
        text = title,
        color = Color.White,
        fontWeight = FontWeight.ExtraBold,
        fontStyle = FontStyle.Italic,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.headlineSmall.glowTextStyle(),
    )
}

/** Espacio final para que lo último de la lista quede por encima de la barra inferior. */
@Composable
fun BottomBarScrollSpacer() {
    // The fixed 104 dp is added on top of the system navigation inset, because the bottom bar
    // floats over the list instead of taking layout space.
    Spacer(Modifier.navigationBarsPadding().height(104.dp))
}

/** Espacio final de las pantallas sin barra inferior. */
@Composable
fun ScreenScrollSpacer() {
    // Only 24 dp plus the system inset, as no bar covers these screens.
    Spacer(Modifier.navigationBarsPadding().height(24.dp))
}

/** Resultado de la verificación del Free Fire ID bajo el campo. */
@Composable
fun FreeFireVerificationCard(state: FreeFireCheckState) {
    // Idle returns before any layout, so the card takes no space until a check starts. For Valid,
    // realName "abc" gives "ID verificado: abc" and a null name gives "ID verificado"; Invalid is
    // red when rejected and caution-colored otherwise.
    val (text, color) = when (state) {
        FreeFireCheckState.Idle -> return
        FreeFireCheckState.Checking -> "Verificando Free Fire ID…" to FenreNorColors.textSecondary
        is FreeFireCheckState.Valid ->
            (state.realName?.let { "ID verificado: $it" } ?: "ID verificado") to FenreNorColors.success
        is FreeFireCheckState.Invalid ->
            state.message to if (state.rejected) FenreNorColors.danger else FenreNorColors.caution
    }
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The else branch only ever sees Invalid, since Idle has already returned above.
        when (state) {
            FreeFireCheckState.Checking ->
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
            is FreeFireCheckState.Valid -> Icon(Icons.Filled.CheckCircle, null, tint = color, modifier = Modifier.size(16.dp))
            else -> Icon(Icons.Filled.ErrorOutline, null, tint = color, modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(text, color = color, style = MaterialTheme.typography.bodySmall)
    }
}

/** Imagen elegida, con cambiarla o quitarla. */
@Composable
fun SelectedImagePreview(
    uri: Uri,
    onRetry: () -> Unit,
    onClear: () -> Unit,
    enabled: Boolean,
    filledLabel: String,
) {
    Column {
        // Crop fills the fixed 180 dp box and trims the edges of images whose aspect ratio
        // differs.
        AsyncImage(
            model = uri,
            contentDescription = filledLabel,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(14.dp)),
        )
        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, null, tint = FenreNorColors.success, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(filledLabel, color = FenreNorColors.success, modifier = Modifier.weight(1f))
            // Both buttons follow enabled, so while the caller disables them the image can be
            // neither replaced nor removed.
            TextButton(onClick = onRetry, enabled = enabled) { Text("Cambiar", color = FenreNorColors.purpleAccent) }
            TextButton(onClick = onClear, enabled = enabled) { Text("Quitar", color = FenreNorColors.textSecondary) }
        }
    }
}

/** Colores de los campos de los diálogos. */
object ArenaDialogTextFieldSpec {
    /**
     * A filled field with no underline while unfocused; the error state only changes the container
     * color here.
     */
    @Composable
    fun colors(): TextFieldColors = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = FenreNorColors.fieldContainer,
        unfocusedContainerColor = FenreNorColors.fieldContainer,
        errorContainerColor = FenreNorColors.fieldContainer,
        cursorColor = FenreNorColors.purpleBright,
        focusedIndicatorColor = FenreNorColors.purpleBright,
        unfocusedIndicatorColor = Color.Transparent,
        focusedLabelColor = FenreNorColors.purpleAccent,
        unfocusedLabelColor = FenreNorColors.textSecondary,
    )
}
