/*
 * Renders the account sign-up form, keeping email, password and confirmation in local remembered
 * state and recomputing each field's error message from them on every recomposition. The caller's
 * AuthUiState only switches inputs off while Loading and supplies the message shown for Error.
 * Every edit resets the submitted flag and calls onClearError, so "required" messages wait for the
 * next submit attempt. onRegister receives the trimmed email and the raw password only when email
 * format, password rules and confirmation all pass.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * modifier is applied only to the outer scrolling Column; the fields and buttons use their own
 * fixed modifiers.
 */
@Composable
fun RegisterForm(
    state: AuthUiState,
    onRegister: (email: String, password: String) -> Unit,
    onClearError: () -> Unit,
    onGoogleAuthClick: () -> Unit,
    showGoogleAuth: Boolean = false,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Turned on by submit and off by any field edit, so blank-field messages appear only after a
    // submit attempt and vanish once the user types again.
    var submitted by remember { mutableStateOf(false) }
    val loading = state is AuthUiState.Loading
    // Re-evaluated from the current password on every recomposition; the same allMet result gates
    // passwordError, submit and canSubmit.
    val rules = AuthValidators.evaluatePassword(password)

    // A malformed address is flagged live as soon as the field is non-blank, while a blank field
    // gets a message only after submit; with submitted false and an empty field the result is
    // null.
    val emailError = when {
        submitted && email.isBlank() -> "El email es obligatorio"
        email.isNotBlank() && !AuthValidators.isValidEmail(email) -> "Ingresá un email válido"
        else -> null
    }
    // Both password messages wait for submit; while typing, feedback comes from the strength panel
    // instead.
    val passwordError = when {
        submitted && password.isBlank() -> "La contraseña es obligatoria"
        submitted && !rules.allMet -> "No cumple los requisitos mínimos"
        else -> null
    }
    // Requires a non-blank confirmation, so two empty fields do not count as matching.
    val matching = confirm.isNotBlank() && confirm == password
    // A mismatch is reported live without submit; the blank message only after submit.
    val confirmError = when {
        confirm.isNotBlank() && confirm != password -> "Las contraseñas no coinciden"
        submitted && confirm.isBlank() -> "Confirmá tu contraseña"
        else -> null
    }

    // submitted is set before validating, so a rejected attempt still reveals every field's error,
    // and any earlier server error is cleared first.
    fun submit() {
        submitted = true
        onClearError()
        // Mirrors canSubmit except for loading, which the keyboard Done action checks itself; the
        // email is validated untrimmed but sent trimmed.
        if (AuthValidators.isValidEmail(email) && rules.allMet && matching) {
            onRegister(email.trim(), password)
        }
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "Creá tu cuenta",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Competí, hacé kills y ganá plata",
            color = FenreNorColors.purpleAccent,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
            style = MaterialTheme.typography.bodyLarge,
        )

        // Editing resets submitted and clears the server error, as the other two fields also do.
        AuthTextField(
            value = email,
            onValueChange = {
                email = it
                submitted = false
                onClearError()
            },
            label = "Email",
            leadingIcon = Icons.Filled.Email,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
            isError = emailError != null,
            errorText = emailError,
            enabled = !loading,
        )

        Spacer(Modifier.height(12.dp))

        PasswordTextField(
            value = password,
            onValueChange = {
                password = it
                submitted = false
                onClearError()
            },
            label = "Contraseña",
            leadingIcon = Icons.Filled.Lock,
            imeAction = ImeAction.Next,
            isError = passwordError != null,
            errorText = passwordError,
            enabled = !loading,
        )

        Spacer(Modifier.height(12.dp))

        PasswordTextField(
            value = confirm,
            onValueChange = {
                confirm = it
                submitted = false
                onClearError()
            },
            label = "Confirmar contraseña",
            leadingIcon = Icons.Filled.Lock,
            imeAction = ImeAction.Done,
            isError = confirmError != null,
            errorText = confirmError,
            enabled = !loading,
            onDone = { if (!loading) submit() },
        )

        // Whenever matching is true confirmError is already null, so this shows the hint exactly
        // when the confirmation is non-blank and equal to the password.
        if (confirmError == null && matching) {
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = FenreNorColors.success,
                    modifier = Modifier.size(15.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "Las contraseñas coinciden",
                    color = FenreNorColors.success,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // Medidor + requisitos en vivo mientras el usuario escribe.
        if (password.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // Shown only while the password is non-blank, giving live rule feedback before any
            // submit.
            PasswordStrengthPanel(rules = rules, modifier = Modifier.fillMaxWidth())
        }

        // The message is null unless state is AuthUiState.Error.
        AuthErrorText(
            message = (state as? AuthUiState.Error)?.message,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(12.dp))

        // The button stays disabled until every check passes and no request is loading.
        val canSubmit = AuthValidators.isValidEmail(email) && rules.allMet && matching && !loading
        GradientAuthButton(
            text = "Registrarme",
            onClick = { submit() },
            loading = loading,
            enabled = canSubmit,
            trailingIcon = Icons.Filled.ArrowForward,
        )

        Spacer(Modifier.height(12.dp))

        // Navigation to login is blocked during loading, as are the inputs.
        AuthLinkButton(
            text = "¿Ya tenés cuenta? Iniciá sesión",
            icon = Icons.Filled.PersonAddAlt1,
            onClick = onNavigateToLogin,
            enabled = !loading,
        )

        Spacer(Modifier.height(32.dp))
    }
}
