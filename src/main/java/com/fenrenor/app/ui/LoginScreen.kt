/*
 * Renders the login form and a two-step password recovery dialog that opens on top of it. The form
 * keeps the typed email and password itself, while login, recovery and reset results arrive as
 * AuthUiState, ForgotPasswordUiState and ResetPasswordUiState values. User actions leave only
 * through the callbacks. Before the dialog opens, and again when it is dismissed, both recovery
 * states are cleared, so a fresh dialog always starts at the code request step. Inside the dialog
 * the step comes from the incoming states: a Success forgot state moves it to code entry, and a
 * Success reset state shows the final message.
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
import androidx.compose.material.icons.filled.PersonAddAlt
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Stateless about authentication: it reads the login outcome from state and reports submits,
 * keystroke error clearing, recovery requests and navigation through callbacks. The recovery
 * callbacks are only passed through to ForgotPasswordDialog.
 */
@Composable
fun LoginForm(
    state: AuthUiState,
    forgotState: ForgotPasswordUiState,
    resetState: ResetPasswordUiState,
    onLogin: (email: String, password: String) -> Unit,
    onClearError: () -> Unit,
    onForgotPassword: (email: String) -> Unit,
    onResetPassword: (email: String, code: String, password: String) -> Unit,
    onClearForgotState: () -> Unit,
    onClearResetState: () -> Unit,
    onGoogleAuthClick: () -> Unit,
    googleEnabled: Boolean = false,
    onNavigateToRegister: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Held with remember, so the values survive recomposition but not a configuration change or
    // leaving the composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showForgotPasswordDialog by remember { mutableStateOf(false) }
    // Loading disables every input and link, so the email and password cannot change while a login
    // is in flight.
    val isLoading = state is AuthUiState.Loading

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Bienvenido a FenreNor",
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text = "Tu habilidad también vale dinero",
            style = MaterialTheme.typography.bodyLarge,
            color = FenreNorColors.purpleAccent,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 2.dp, bottom = 14.dp)
        )

        // Every keystroke also calls onClearError, so an error from a failed login disappears as
        // soon as the user edits either field.
        AuthTextField(
            value = email,
            onValueChange = { email = it; onClearError() },
            label = "Email",
            leadingIcon = Icons.Filled.Email,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
            enabled = !isLoading
        )

        Spacer(Modifier.height(12.dp))

        // The keyboard Done action submits directly, guarded only by isLoading.
        PasswordTextField(
            value = password,
            onValueChange = { password = it; onClearError() },
            label = "Contraseña",
            leadingIcon = Icons.Filled.Lock,
            enabled = !isLoading,
            onDone = { if (!isLoading) onLogin(email, password) }
        )

        // "Olvidé mi contraseña" presente y accesible (sin abandonar el login).
        TextButton(
            onClick = {
                onClearForgotState(); onClearResetState(); showForgotPasswordDialog = true
            },
            enabled = !isLoading,
            modifier = Modifier.align(Alignment.End)
        ) {
            Text(
                text = "¿Olvidaste tu contraseña?",
                color = FenreNorColors.purpleAccent,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // The safe cast gives null for every state except Error, so only a failed login passes a
        // message here.
        AuthErrorText(message = (state as? AuthUiState.Error)?.message, modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(8.dp))

        val canSubmit = AuthValidators.isValidEmail(email) &&
            password.isNotBlank() && !isLoading
        GradientAuthButton(
            text = "Ingresar",
            onClick = { onLogin(email, password) },
            loading = isLoading,
            enabled = canSubmit,
            trailingIcon = Icons.Filled.ArrowForward
        )

        Spacer(Modifier.height(12.dp))
        AuthLinkButton(
            text = "¿No tenés cuenta? Registrate",
            icon = Icons.Filled.PersonAddAlt,
            onClick = onNavigateToRegister,
            enabled = !isLoading
        )

        Spacer(Modifier.height(32.dp))
    }

    // Drawn outside the Column as its own window. It starts from the email typed so far, and its
    // onDismiss hides it and resets both recovery states.
    if (showForgotPasswordDialog) {
        ForgotPasswordDialog(
            state = forgotState,
            resetState = resetState,
            initialEmail = email,
            onSend = onForgotPassword,
            onReset = onResetPassword,
            onDismiss = {
                showForgotPasswordDialog = false
                onClearForgotState()
                onClearResetState()
            }
        )
    }
}

/**
 * Recuperación de contraseña con DOS pasos claramente diferenciados:
 *  1. Solicitar el código: ingresá tu email y te enviamos el código de recuperación.
 *  2. Crear la nueva contraseña con el fortalecedor consistente.
 * Mientras se envía el código o se restablece la contraseña, la dialog no se puede cerrar.
 */
@Composable
fun ForgotPasswordDialog(
    state: ForgotPasswordUiState,
    resetState: ResetPasswordUiState,
    initialEmail: String,
    onSend: (email: String) -> Unit,
    onReset: (email: String, code: String, password: String) -> Unit,
    onDismiss: () -> Unit
) {
    // These two flags choose the step. resetDone is checked first wherever both apply, so a
    // finished reset shows only its message.
    val codeSent = state is ForgotPasswordUiState.Success
    val resetDone = resetState is ResetPasswordUiState.Success

    // remember has no key, so the trimmed initialEmail is read once when the dialog enters
    // composition. Later edits in the login form do not reach it.
    var email by remember { mutableStateOf(initialEmail.trim()) }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Set by either confirm button. While it is false, empty fields show no "required" errors, and
    // only format problems in nonblank fields are reported.
    var submitted by remember { mutableStateOf(false) }

    val sending = state is ForgotPasswordUiState.Loading
    val resetting = resetState is ResetPasswordUiState.Loading
    // busy covers both requests and blocks dismissal and both confirm buttons, so the dialog
    // cannot close mid-request.
    val busy = sending || resetting

    val rules = AuthValidators.evaluatePassword(newPassword)

    val emailError = if (submitted && !AuthValidators.isValidEmail(email)) "Ingresá un email válido" else null
    // A nonblank but invalid code wins over the blank check. "123" shows the six-digit message
    // right away, while a blank code is flagged only after submit.
    val codeError = when {
        code.isNotBlank() && !AuthValidators.isValidCode(code) -> "El código debe tener 6 dígitos"
        submitted && code.isBlank() -> "Ingresá el código que recibiste"
        else -> null
    }
    // Live feedback follows rules.allMet from evaluatePassword, so a weak password is flagged
    // while it is typed, without waiting for submit.
    val passwordError = when {
        newPassword.isNotBlank() && !rules.allMet -> "No cumple los requisitos mínimos"
        submitted && newPassword.isBlank() -> "La contraseña es obligatoria"
        else -> null
    }
    val confirmError = when {
        // The mismatch is shown while typing. For example, new "abc1" with confirm "abc" is
        // flagged at once.
        confirmPassword.isNotBlank() && confirmPassword != newPassword -> "Las contraseñas no coinciden"
        submitted && confirmPassword.isBlank() -> "Confirmá tu contraseña"
        else -> null
    }
    // matchOk is stricter than the absence of confirmError: it also requires a nonblank
    // confirmation, so two empty fields never count as matching.
    val matchOk = confirmPassword.isNotBlank() && confirmPassword == newPassword

    // Al avanzar al paso de código, limpiamos el "submitted" para no mostrar errores iniciales.
    LaunchedEffect(codeSent) {
        // Keyed on codeSent, so it runs when the step changes. The submitted flag from sending the
        // code would otherwise make the blank code and password fields show errors as soon as step
        // two appears.
        if (codeSent) submitted = false
    }

    // These are null unless the matching state is Error, so each step shows only its own server
    // message.
    val forgotError = (state as? ForgotPasswordUiState.Error)?.message
    val resetError = (resetState as? ResetPasswordUiState.Error)?.message

    // Tapping outside or pressing back closes the dialog only when not busy, through both
    // onDismissRequest and DialogProperties.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                text = when {
                    codeSent -> "Nueva contraseña"
                    else -> "Recuperar contraseña"
                },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color.White
            )
        },
        text = {
            when {
                // The cast cannot fail because resetDone already proved the type.
                resetDone -> Text(
                    text = (resetState as ResetPasswordUiState.Success).message,
                    color = FenreNorColors.success
                )
                // Step one while no code has been sent. In step two, the code input keeps only
                // digits and cuts to six characters, so "12a34567" becomes "123456".
                !codeSent -> StepRequestCode(
                    email = email,
                    onEmailChange = { email = it },
                    emailError = emailError,
                    forgotError = forgotError,
                    sending = sending
                )
                else -> StepEnterCode(
                    email = email,
                    code = code,
                    onCodeChange = { code = it.filter(Char::isDigit).take(6) },
                    newPassword = newPassword,
                    onNewPasswordChange = { newPassword = it },
                    confirmPassword = confirmPassword,
                    onConfirmChange = { confirmPassword = it },
                    rules = rules,
                    codeError = codeError,
                    passwordError = passwordError,
                    confirmError = confirmError,
                    matchOk = matchOk,
                    resetError = resetError,
                    enabled = !resetting
                )
            }
        },
        confirmButton = {
            when {
                // After a successful reset the only action is onDismiss, which in LoginForm also
                // clears both recovery states.
                resetDone -> {
                    TextButton(onClick = onDismiss) {
                        Text("Ir al login", color = FenreNorColors.purpleAccent, fontWeight = FontWeight.Bold)
                    }
                }
                !codeSent -> {
                    // submitted is set before validating, so an invalid email shows its error even
                    // though onSend is not called. The email is trimmed before it is sent.
                    TextButton(
                        onClick = {
                            submitted = true
                            if (AuthValidators.isValidEmail(email)) onSend(email.trim())
                        },
                        enabled = !busy
                    ) {
                        // The label follows busy, which at this step can only come from the send
                        // request.
                        Text(
                            text = if (busy) "Enviando…" else "Enviar código",
                            color = FenreNorColors.purpleAccent,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                else -> {
                    // onReset runs only if all four checks pass. For example, a valid email, code
                    // "123456" and a password meeting every rule still stop here if the
                    // confirmation differs.
                    TextButton(
                        onClick = {
                            submitted = true
                            val valid = AuthValidators.isValidEmail(email) &&
                                AuthValidators.isValidCode(code) &&
                                rules.allMet &&
                                matchOk
                            if (valid) onReset(email.trim(), code, newPassword)
                        },
                        enabled = !busy
                    ) {
                        Text(
                            text = if (busy) "Restableciendo…" else "Restablecer contraseña",
                            color = FenreNorColors.purpleAccent,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        },
        dismissButton = {
            if (!resetDone) {
                // Hidden once the reset succeeds, leaving "Ir al login" as the only way out.
                // Otherwise it is disabled while busy.
                TextButton(onClick = onDismiss, enabled = !busy) {
                    Text("Cancelar", color = FenreNorColors.textSecondary)
                }
            }
        },
        containerColor = Color(0xFF10131A),
        titleContentColor = Color.White,
        textContentColor = FenreNorColors.textSecondary,
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy
        )
    )
}

/**
 * Step one: an email field plus any server error from the code request. Its field is disabled only
 * while the code is being sent.
 */
@Composable
private fun StepRequestCode(
    email: String,
    onEmailChange: (String) -> Unit,
    emailError: String?,
    forgotError: String?,
    sending: Boolean
) {
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            text = "Ingresá tu email y te enviaremos un código de recuperación para restablecer tu contraseña."
        )
        Spacer(Modifier.height(12.dp))
        AuthTextField(
            value = email,
            onValueChange = { onEmailChange(it) },
            label = "Email",
            leadingIcon = Icons.Filled.Email,
            isError = emailError != null,
            errorText = emailError,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done,
            enabled = !sending
        )
        // Shown under the field, separate from the local format error carried by emailError.
        if (forgotError != null) {
            Spacer(Modifier.height(6.dp))
            Text(text = forgotError, color = FenreNorColors.danger)
        }
    }
}

/**
 * Step two: the code, new password and confirmation fields, with live feedback. All values and
 * errors come from ForgotPasswordDialog, which owns the state.
 */
@Composable
@Suppress("LongParameterList")
private fun StepEnterCode(
    email: String,
    code: String,
    onCodeChange: (String) -> Unit,
    newPassword: String,
    onNewPasswordChange: (String) -> Unit,
    confirmPassword: String,
    onConfirmChange: (String) -> Unit,
    rules: AuthValidators.PasswordRules,
    codeError: String?,
    passwordError: String?,
    confirmError: String?,
    matchOk: Boolean,
    resetError: String?,
    enabled: Boolean
) {
    // Scrollable because the strength panel and the messages can make this content taller than the
    // dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        // Repeats the email from step one, which is also what onReset receives.
        Text(
            text = "Enviamos un código de 6 dígitos a $email. Ingresalo junto a tu nueva contraseña."
        )
        Spacer(Modifier.height(12.dp))

        AuthTextField(
            value = code,
            onValueChange = onCodeChange,
            label = "Código de 6 dígitos",
            leadingIcon = Icons.Filled.Pin,
            isError = codeError != null,
            errorText = codeError,
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next,
            enabled = enabled
        )

        Spacer(Modifier.height(12.dp))
        PasswordTextField(
            value = newPassword,
            onValueChange = onNewPasswordChange,
            label = "Nueva contraseña",
            leadingIcon = Icons.Filled.Lock,
            imeAction = ImeAction.Next,
            isError = passwordError != null,
            errorText = passwordError,
            enabled = enabled
        )
        // The strength panel appears only after something is typed, so an empty field shows no
        // checklist.
        if (newPassword.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            PasswordStrengthPanel(rules = rules, modifier = Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(12.dp))
        PasswordTextField(
            value = confirmPassword,
            onValueChange = onConfirmChange,
            label = "Confirmar nueva contraseña",
            leadingIcon = Icons.Filled.Lock,
            imeAction = ImeAction.Done,
            isError = confirmError != null,
            errorText = confirmError,
            enabled = enabled
        )
        // The confirmation badge needs matchOk, so it never appears for two empty fields.
        if (confirmError == null && matchOk) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.padding(top = 4.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = FenreNorColors.success,
                    modifier = Modifier.size(15.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "Las contraseñas coinciden",
                    style = MaterialTheme.typography.labelMedium,
                    color = FenreNorColors.success
                )
            }
        }

        // A server error from the reset request appears at the bottom, below all field-level
        // errors.
        if (resetError != null) {
            Spacer(Modifier.height(6.dp))
            Text(text = resetError, color = FenreNorColors.danger)
        }
    }
}
