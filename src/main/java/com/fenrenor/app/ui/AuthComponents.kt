/*
 * Form building blocks for the sign-in and password screens, all styled through authFieldColors so
 * focus, disabled and error states look the same everywhere. Fields and buttons hold no state: the
 * caller owns the text and the error and passes them in on each recomposition.
 * PasswordStrengthPanel only reads an AuthValidators.PasswordRules, so its bar and rule lines
 * always agree with the checks AuthValidators runs.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Campo de texto de los formularios: etiqueta, ícono opcional y el error debajo. */
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
) {
    // singleLine keeps Enter from adding a newline, so the keyboard action key moves on or submits
    // according to imeAction. isError and errorText are independent: the border can turn red
    // without text, and text shows even when isError is false.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = leadingIcon?.let { icon -> { Icon(icon, contentDescription = null) } },
        supportingText = errorText?.let { { Text(it) } },
        isError = isError,
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        shape = RoundedCornerShape(14.dp),
        colors = authFieldColors(),
    )
}

/** Colores compartidos por los campos de los formularios. */
@Composable
internal fun authFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    disabledTextColor = FenreNorColors.textSecondary,
    focusedContainerColor = FenreNorColors.fieldContainer,
    unfocusedContainerColor = FenreNorColors.fieldContainer,
    cursorColor = FenreNorColors.purpleBright,
    focusedBorderColor = FenreNorColors.purpleBright,
    unfocusedBorderColor = FenreNorColors.purpleBright.copy(alpha = 0.35f),
    focusedLabelColor = FenreNorColors.purpleAccent,
    unfocusedLabelColor = FenreNorColors.textSecondary,
    focusedLeadingIconColor = FenreNorColors.purpleAccent,
    unfocusedLeadingIconColor = FenreNorColors.textSecondary,
    errorTextColor = Color.White,
    errorContainerColor = FenreNorColors.fieldContainer,
    errorBorderColor = FenreNorColors.danger,
    errorLabelColor = FenreNorColors.danger,
    errorLeadingIconColor = FenreNorColors.danger,
    errorSupportingTextColor = FenreNorColors.danger,
)

/** Error del servidor bajo el formulario; no ocupa lugar si no hay mensaje. */
@Composable
fun AuthErrorText(message: String?, modifier: Modifier = Modifier) {
    // Null, empty or whitespace-only messages render nothing, so callers can pass their error
    // state straight in.
    if (message.isNullOrBlank()) return
    Text(
        text = message,
        modifier = modifier.padding(top = 8.dp),
        color = FenreNorColors.danger,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Enlace secundario con ícono, como "¿No tenés cuenta? Registrate". */
@Composable
fun AuthLinkButton(text: String, icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    // Disabling blocks taps, but the icon and the text keep their explicit purple because they set
    // their own colors.
    TextButton(onClick = onClick, enabled = enabled) {
        Icon(icon, contentDescription = null, tint = FenreNorColors.purpleAccent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = FenreNorColors.purpleAccent, fontWeight = FontWeight.SemiBold)
    }
}

/** Barra de fortaleza y la lista de requisitos de la contraseña. */
@Composable
fun PasswordStrengthPanel(rules: AuthValidators.PasswordRules, modifier: Modifier = Modifier) {
    // Counts the rules met; for example, "abc12345" meets length, lowercase and digit but not
    // uppercase, so met is 3 and the bar shows 0.75.
    val met = listOf(rules.minLength, rules.uppercase, rules.lowercase, rules.digit).count { it }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Progress is passed as a lambda, and the bar only turns green when allMet is true;
        // partial progress shows in the caution color.
        LinearProgressIndicator(
            progress = { met / 4f },
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            color = if (rules.allMet) FenreNorColors.success else FenreNorColors.caution,
            trackColor = Color.White.copy(alpha = 0.12f),
        )
        // The length text uses the same constant as the check, so changing the minimum updates
        // both.
        PasswordRuleLine("Mínimo ${AuthValidators.PASSWORD_MIN_LENGTH} caracteres", rules.minLength)
        PasswordRuleLine("Una letra mayúscula", rules.uppercase)
        PasswordRuleLine("Una letra minúscula", rules.lowercase)
        PasswordRuleLine("Un número (0-9)", rules.digit)
    }
}

/** Un requisito de contraseña, tildado cuando se cumple. */
@Composable
fun PasswordRuleLine(text: String, met: Boolean) {
    // One color drives both the icon and the text, so a rule reads as met or unmet as a whole.
    val color = if (met) FenreNorColors.success else FenreNorColors.textSecondary
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = if (met) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, style = MaterialTheme.typography.labelMedium)
    }
}
