/*
 * Body of the change-password dialog. Once done is true it shows only a success message. Otherwise
 * it shows three password fields bound to MutableState objects owned by the caller, each
 * displaying the error text it is given. Every edit writes the field's state and resets submitted
 * to false. All fields are disabled while loading, and a server error, if present, is printed
 * below them.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
internal fun ChangePasswordDialogContent(
    done: Boolean,
    currentError: String?,
    loading: Boolean,
    passwordError: String?,
    rules: AuthValidators.PasswordRules,
    confirmError: String?,
    serverError: String?,
    currentPassword: MutableState<String>,
    submitted: MutableState<Boolean>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>
) {
    // done replaces the whole form, so the typed values stay in the caller's state but are no
    // longer shown.
    if (done) {
        Text(
            text = "Tu contraseña se cambió correctamente. Usá la nueva la próxima vez que inicies sesión.",
            color = FenreNorColors.success
        )
    } else {
        Column {
            // Al editar cualquier campo se reinicia el estado de envío.
            val onCurrentChange = remember {
                { it: String ->
                    currentPassword.value = it
                    submitted.value = false
                }
            }
            PasswordTextField(
                currentPassword.value,
                onCurrentChange,
                "Contraseña actual",
                isError = currentError != null,
                errorText = currentError,
                enabled = !loading
            )
            Spacer(Modifier.height(12.dp))
            // remember with no keys keeps one lambda across recompositions. It still writes
            // current values because it captures the MutableState objects themselves, not their
            // contents.
            val onNewChange = remember {
                { it: String ->
                    newPassword.value = it
                    submitted.value = false
                }
            }
            // Only this field sets ImeAction.Next; the other two use whatever PasswordTextField
            // defaults to.
            PasswordTextField(
                newPassword.value,
                onNewChange,
                "Nueva contraseña",
                imeAction = ImeAction.Next,
                isError = passwordError != null,
                errorText = passwordError,
                enabled = !loading
            )
            // isNotBlank treats whitespace-only input as empty, so typing only spaces keeps the
            // strength panel hidden.
            if (newPassword.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                PasswordStrengthPanel(rules, Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(12.dp))
            val onConfirmChange = remember {
                { it: String ->
                    confirmPassword.value = it
                    submitted.value = false
                }
            }
            PasswordTextField(
                confirmPassword.value,
                onConfirmChange,
                "Repetir nueva contraseña",
                isError = confirmError != null,
                errorText = confirmError,
                enabled = !loading
            )
            // The server error belongs to no single field, so it appears as small danger-colored
            // text after the last field.
            if (serverError != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = serverError,
                    color = FenreNorColors.danger,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
