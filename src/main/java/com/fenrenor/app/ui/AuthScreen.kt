/*
 * Builds the sign-in screen: a cropped background image under a dark gradient, a fixed
 * logo-and-steps header, and a body that crossfades between a login form and a register form. The
 * view model's state flows are collected here and passed down to whichever form is showing. The
 * forms' actions are routed back to view model methods. Which form is visible is held locally in a
 * saveable mode value, not in the view model. Success, error events and session notices are
 * handled as side effects, each in its own `LaunchedEffect`, so redrawing the screen does not
 * repeat them.
 */
package com.fenrenor.app.ui

import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenrenor.app.R

/**
 * Success is reported through `onAuthSuccess` rather than by navigating here, and Google sign-in
 * is passed up unchanged through `onGoogleAuthClick`, so the caller owns both navigation and the
 * Google flow.
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    onAuthSuccess: () -> Unit,
    onGoogleAuthClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `collectAsStateWithLifecycle` only collects while the lifecycle is at least STARTED, so
    // these values stop updating while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val forgotState by viewModel.forgotState.collectAsStateWithLifecycle()
    val resetState by viewModel.resetState.collectAsStateWithLifecycle()
    val googleLoading by viewModel.googleLoading.collectAsStateWithLifecycle()
    val sessionNotice by viewModel.sessionNotice.collectAsStateWithLifecycle()
    // `rememberSaveable` stores the mode in saved instance state, so a rotation keeps the user on
    // the register form instead of dropping back to the default login form.
    var mode by rememberSaveable { mutableStateOf(AuthMode.Login) }
    val context = LocalContext.current

    // Keyed on `state`, this effect reruns only when the state value changes. Recomposing with the
    // same Success value does not call `onAuthSuccess` again.
    LaunchedEffect(state) {
        if (state is AuthUiState.Success) {
            onAuthSuccess()
        }
    }

    // Keyed on `Unit`, this collector starts once and lives as long as the screen is in
    // composition. Error events emitted while it is not composed are not shown by this block.
    LaunchedEffect(Unit) {
        viewModel.errorEvents.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    // Keyed on the notice itself, this effect does nothing for null. A non-null notice is toasted
    // and then handed back through `consumeSessionNotice`, so the view model can clear it and a
    // recreated screen does not toast it again.
    LaunchedEffect(sessionNotice) {
        sessionNotice?.let { message ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            viewModel.consumeSessionNotice()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize(),
    ) {
        // Box draws its children in order, so the background comes first and the column below is
        // painted on top of it.
        AuthStaticBackground()

        // Only the content column takes system-bar padding. The background still fills the whole
        // screen behind the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AuthStaticHeader(
                modifier = Modifier.fillMaxWidth(),
            )

            // `weight(1f)` gives the form area all the height left over after the header.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // The `label` names this animation in Compose tooling. Each switch of `mode` fades
                // the old form out and the new one in over 300 ms.
                Crossfade(
                    targetState = mode,
                    animationSpec = tween(300),
                    label = "auth_mode",
                ) { currentMode ->
                    when (currentMode) {
                        // Both forms receive the same `state`. Switching forms only changes the
                        // local `mode` and does not touch the view model.
                        AuthMode.Login -> LoginForm(
                            state = state,
                            forgotState = forgotState,
                            resetState = resetState,
                            onLogin = viewModel::login,
                            onClearError = viewModel::clearError,
                            onForgotPassword = viewModel::forgotPassword,
                            onResetPassword = viewModel::resetPassword,
                            onClearForgotState = viewModel::clearForgotPasswordState,
                            onClearResetState = viewModel::clearResetPasswordState,
                            onGoogleAuthClick = onGoogleAuthClick,
                            onNavigateToRegister = { mode = AuthMode.Register },
                            modifier = Modifier.fillMaxSize(),
                        )
                        AuthMode.Register -> RegisterForm(
                            state = state,
                            onRegister = viewModel::register,
                            onClearError = viewModel::clearError,
                            onGoogleAuthClick = onGoogleAuthClick,
                            onNavigateToLogin = { mode = AuthMode.Login },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AuthStaticBackground(
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.login_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient stops darken the lower part, where the forms sit. For example, a pixel
        // halfway down lies between the 0.35 and 0.70 stops, so its black alpha is about 0.51.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.35f to Color.Black.copy(alpha = 0.30f),
                            0.70f to Color.Black.copy(alpha = 0.72f),
                            1.0f to Color.Black.copy(alpha = 0.92f),
                        ),
                    ),
                ),
        )
    }
}

@Composable
private fun AuthStaticHeader(
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo box is fixed at 190 dp tall. `ContentScale.Fit` scales the image down to fit
        // inside it without cropping.
        Image(
            painter = painterResource(R.drawable.fenrenor_logo),
            contentDescription = "FenreNor",
            modifier = Modifier
                .padding(top = 2.dp)
                .height(190.dp)
                .fillMaxWidth(1.0f),
            contentScale = ContentScale.Fit,
        )

        // The spaced-out look comes from spaces written into the string itself, with
        // `letterSpacing` widening it further.
        Text(
            text = "T O R N E O S   D E   F R E E   F I R E",
            modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp,
            textAlign = TextAlign.Center,
        )

        StepsRow(modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun StepsRow(
    modifier: Modifier = Modifier,
) {
    // The list is rebuilt on every recomposition of this function, which is cheap for three fixed
    // entries.
    val steps = listOf(
        AuthStep(Icons.Filled.TrackChanges, "JUGÁ", "Entrá a la sala en Free Fire y Jugá."),
        AuthStep(Icons.Filled.Whatshot, "HACÉ KILLS", "Cada kill suma dinero a tu cuenta."),
        AuthStep(Icons.Filled.EmojiEvents, "GANÁ", "Ganás por cada kill, ganés o pierdas."),
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each step gets an equal weighted share of the row, while each chevron takes a fixed 24
        // dp (20 dp icon plus 2 dp on each side). With three steps, two chevrons use 48 dp and the
        // rest is split into thirds.
        steps.forEachIndexed { index, step ->
            AuthStepItem(
                step = step,
                modifier = Modifier.weight(1f),
            )
            // Chevron between steps, not after the last one
            if (index < steps.lastIndex) {
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 2.dp)
                        .size(20.dp),
                    tint = FenreNorColors.purpleBright,
                )
            }
        }
    }
}

@Composable
private fun AuthStepItem(
    step: AuthStep,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = step.icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = FenreNorColors.purpleBright,
        )
        Text(
            text = step.title,
            modifier = Modifier.padding(top = 4.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        // `maxLines = 2` with a 13 sp line height caps the description at about 26 sp of height,
        // so longer text is cut off and the three columns stay level.
        Text(
            text = step.description,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
            color = FenreNorColors.textSecondary,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
