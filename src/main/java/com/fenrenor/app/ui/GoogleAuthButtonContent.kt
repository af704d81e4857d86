/*
 * Builds the inner row for the "Continue with Google" button. While loading, it shows a small
 * accent-colored spinner with a connecting message. Otherwise it shows the Google logo with the
 * call to action. Both branches use the same 20 dp leading graphic and 10 dp gap, so the button
 * keeps its layout when the state flips.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenrenor.app.R

/** Cuerpo del botón "Continuar con Google". */
private class GoogleAuthButtonContent(private val loading: Boolean) {
    /**
     * Declared as a RowScope extension, so it can only be called inside a Row, where the spinner
     * or logo, the spacer and the text lay out side by side.
     */
    @Composable
    fun RowScope.Content() {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = FenreNorColors.purpleAccent,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Conectando con Google…",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        } else {
            GoogleBadge()
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Continuar con Google",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Logo de Google del botón "Continuar con Google". */
@Composable
fun GoogleBadge() {
    Image(painter = painterResource(R.drawable.google_logo), contentDescription = null, modifier = Modifier.size(20.dp))
}
