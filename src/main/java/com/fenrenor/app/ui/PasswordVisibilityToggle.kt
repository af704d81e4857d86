package com.fenrenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PasswordVisibilityToggle(private val visible: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // Shows the opposite state: VisibilityOff and "Ocultar" while visible. Reading value here
        // makes it recompose when the state flips.
        Icon(
            imageVector = if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible.value) "Ocultar contraseña" else "Mostrar contraseña",
        )
    }
}
