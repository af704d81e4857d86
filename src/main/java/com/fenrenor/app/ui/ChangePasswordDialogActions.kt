/*
 * Shows a "Cancelar" button that calls onDismiss only while done is false; during loading it stays
 * visible but disabled.
 */
package com.fenrenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ChangePasswordDialogActions(
    done: Boolean,
    onDismiss: () -> Unit,
    loading: Boolean
) {
    if (!done) {
        TextButton(
            onClick = onDismiss,
            enabled = !loading
        ) {
            Text("Cancelar")
        }
    }
}
