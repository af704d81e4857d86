/*
 * Renders a single-line password field that hides its text by default and offers an eye button in
 * the trailing slot to reveal it. The visibility flag lives in saveable state inside the field.
 * The private toggle class reads that same state object to choose the icon and its spoken
 * description. Tapping the button therefore flips both the masking and the icon together.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

private class PasswordVisibilityToggle(private val visible: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // The icon shows the action a tap will take: the eye-off icon with "hide password" while
        // the text is visible.
        Icon(
            imageVector = if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible.value) "Ocultar contraseña" else "Mostrar contraseña",
        )
    }
}

/** Campo de contraseña: oculto por defecto, con el ojo para mostrarla. */
@Composable
fun PasswordTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    leadingIcon: ImageVector? = null,
    imeAction: ImeAction = ImeAction.Done,
    isError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    onDone: (() -> Unit)? = null,
) {
    // rememberSaveable keeps the reveal choice across recomposition and configuration changes such
    // as rotation. It starts false, so the text begins masked.
    val visible = rememberSaveable { mutableStateOf(false) }
    // Only the IME Done action is wired. With another imeAction such as Next, pressing the
    // keyboard's action key does not reach onDone.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = leadingIcon?.let { icon -> { Icon(icon, contentDescription = null) } },
        trailingIcon = {
            IconButton(onClick = { visible.value = !visible.value }) {
                // Receives the same MutableState object that the click handler flips, so the icon
                // always reflects the current visibility.
                PasswordVisibilityToggle(visible).Content()
            }
        },
        supportingText = errorText?.let { { Text(it) } },
        isError = isError,
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        shape = RoundedCornerShape(14.dp),
        colors = authFieldColors(),
    )
}
