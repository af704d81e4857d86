/*
 * Shows the content of a save action inside a row: a small spinner while a save runs, otherwise
 * the bold save label.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.EnrollSaveLabel(saving: Boolean) {
    // Only one child is shown at a time, so the label disappears while saving.
    if (saving) {
        // White 20dp spinner with a 2dp stroke.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(text = "Guardar datos", fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}
