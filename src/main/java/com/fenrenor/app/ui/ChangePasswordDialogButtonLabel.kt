/*
 * Button label for a RowScope: "Guardar" until done is true, then "Cerrar", always drawn in
 * FenreNorColors.purpleBright.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChangePasswordDialogButtonLabel(done: Boolean) {
    Text(
        text = if (done) "Cerrar" else "Guardar",
        color = FenreNorColors.purpleBright
    )
}
