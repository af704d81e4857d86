/*
 * Builds the profile screen in Compose. It edits username, email and freefireId, which are held in
 * saveable local state seeded once from DashboardViewModel, checks them locally, and sends them to
 * saveProfile. Save, ID-check and password progress come from DashboardViewModel, and forgot/reset
 * progress comes from AuthViewModel; all of them are collected as lifecycle-aware state and shown
 * as messages, spinners or dialog contents. The avatar uses a local file first, then a remote URL,
 * then a colored initial, and a picked image URI is handed to the view model. Saveable flags open
 * the two password dialogs, and closing either dialog clears the matching view-model state so a
 * reopened dialog starts from idle.
 */
package com.fenrenor.app.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.fenrenor.app.R
import java.io.File
import kotlinx.coroutines.delay
import kotlin.text.Regex

/** Free Fire ID: 6 to 15 digits. */
private val FREEFIRE_ID_REGEX = Regex("^[0-9]{6,15}$")

/**
 * Returns the versionName of this app's own package, used in the caption at the bottom of
 * ProfileScreen.
 */
@Composable
private fun appVersion(): String {
    val context = LocalContext.current
    // Computed once per context. Any failure to read the package info gives an empty string, shown
    // as "FenreNor v".
    return remember(context) {
        runCatching {
            // The versionName can be null even when the lookup succeeds, and orEmpty turns that
            // case into an empty string as well.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
            .orEmpty()
    }
}

/**
 * Editable profile section: avatar, the three editable fields and save, plus password change and
 * password recovery.
 */
@Composable
fun ProfileScreen(
    dashboard: DashboardViewModel,
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collector stops while the lifecycle is below STARTED and resumes on return. Any new
    // emission recomposes this screen, which is what moves the button, messages and dialogs
    // between their idle, loading, success and error looks.
    val profileSaveState by dashboard.profileSaveState.collectAsStateWithLifecycle()
    val freeFireCheck by dashboard.freeFireCheck.collectAsStateWithLifecycle()
    val passwordState by dashboard.passwordState.collectAsStateWithLifecycle()
    val forgotState by authViewModel.forgotState.collectAsStateWithLifecycle()
    val resetState by authViewModel.resetState.collectAsStateWithLifecycle()

    // rememberSaveable keeps the typed values across rotation and process recreation. The seed
    // from the view model is read only on first composition, so a later change to
    // dashboard.username never overwrites what the user is typing.
    var username by rememberSaveable { mutableStateOf(dashboard.username.orEmpty()) }
    var email by rememberSaveable { mutableStateOf(dashboard.email.orEmpty()) }
    var freefireId by rememberSaveable { mutableStateOf(dashboard.freefireId.orEmpty()) }

    // The trimmed copy is used only for the format check below; the untrimmed freefireId is what
    // gets compared, sent and displayed.
    val trimmedId = freefireId.trim()
    val freeFireChanged = freefireId.isNotBlank() && freefireId != (dashboard.freefireId.orEmpty())
    // Only an Invalid state whose rejected flag is true blocks saving. Every other check state,
    // including Invalid with rejected false, leaves canSave unaffected.
    val freeFireRejected = (freeFireCheck as? FreeFireCheckState.Invalid)?.rejected == true

    // Leaving the Free Fire ID empty is allowed; only a filled-in ID must match the format.
    val usernameValid = username.isNotBlank()
    // Whatever AuthValidators.isValidEmail returns decides alone whether the email blocks saving.
    val emailValid = AuthValidators.isValidEmail(email)
    // The regex is anchored, so the whole trimmed string must be digits. For example, "" passes, "
    // 1234567 " trims to seven digits and passes, "12345" has only five and fails, and "12a4567"
    // fails on the letter.
    val freeFireIdValid = freefireId.isBlank() || trimmedId.matches(FREEFIRE_ID_REGEX)
    // Comparison is on raw strings, so adding a trailing space counts as a change, and typing the
    // original value back makes the form clean again and disables saving.
    val profileDirty = username != (dashboard.username.orEmpty()) ||
        email != (dashboard.email.orEmpty()) ||
        freefireId != (dashboard.freefireId.orEmpty())
    // Master gate: only enabled when something actually changed AND every required field is valid AND
    // the Free Fire ID isn't rejected.
    val canSave = profileDirty && usernameValid && emailValid && freeFireIdValid &&
        !freeFireRejected && profileSaveState !is SaveUiState.Loading

    // Restore the Free Fire ID check state for the initial ID once.
    LaunchedEffect(Unit) { dashboard.restoreFreeFireCheck(freefireId) }

    // Auto-dismiss the "Perfil actualizado ✓" success after a short moment. Re-keyed on the state so the
    // timer restarts per save; the effect (and its pending delay) is cancelled when profileSaveState changes.
    LaunchedEffect(profileSaveState) {
        if (profileSaveState is SaveUiState.Success) {
            delay(3_000)
            // Clearing replaces Success with another state, which relaunches this effect under the
            // new key. For any non-Success state the effect does nothing, and a new save before
            // the 3 000 ms elapse cancels the pending delay.
            dashboard.clearProfileSaveState()
        }
    }

    // The launcher is registered during composition and must exist before any click can launch it.
    // A null URI means the picker was closed without a choice, and then nothing is saved.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) dashboard.saveAvatarFromUri(uri)
    }

    // Both flags are saveable, so an open dialog stays open after rotation. The dialogs' own
    // fields use plain remember, however, so what was typed in them does not survive that.
    var showChangePassword by rememberSaveable { mutableStateOf(false) }
    var showForgotPassword by rememberSaveable { mutableStateOf(false) }

    // The outer Box holds the scrolling content, and while their flags are set it also composes
    // the two dialogs after it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(arenaDashboardBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before statusBarsPadding and the horizontal padding, so the
        // status-bar inset is part of the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            // Header: back button + title.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only invokes onBack. No profile, password or dialog state is cleared here.
                IconButton(onClick = onBack) {
                    Text("<", color = Color.White, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge)
                }
                Text(
                    text = "MI PERFIL",
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                    letterSpacing = 1.sp,
                )
            }

            Spacer(Modifier.height(20.dp))

            // Avatar with a camera badge to change the photo.
            Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // EditableAvatar collects the avatar flows itself, so a new avatar path or URL is
                // read inside it rather than in this function.
                EditableAvatar(dashboard)
                // Camera badge that opens the gallery picker to change the profile photo.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(FenreNorColors.purpleDeep, FenreNorColors.purpleBright)))
                        .clickable {
                            // ImageOnly limits the system photo picker to images. The chosen URI
                            // comes back through pickAvatar's callback above.
                            pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.PhotoCamera,
                        contentDescription = "Cambiar foto",
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                }
            }

            // The email line below shows the field's current value, so it changes live while the
            // user edits it, even before saving.
            Spacer(Modifier.height(14.dp))
            // Email shown as neutral secondary text.
            Text(
                text = email,
                color = FenreNorColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            // Google-linked badge: a glassmorphic pill with the Google G logomark and label text.
            if (dashboard.signedInWithGoogle) {
                // The badge appears only when signedInWithGoogle is set. The same flag hides the
                // security section further down, so the screen shows one or the other, never both.
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.08f))
                        .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The description is null because the label beside the image already carries
                    // the meaning.
                    Image(
                        painter = painterResource(id = R.drawable.google_logo),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "Cuenta vinculada con Google",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Spacer(Modifier.height(22.dp))

            // Every keystroke also clears profileSaveState, so an old success or error message
            // disappears as soon as the user edits the name.
            AuthTextField(
                value = username,
                onValueChange = {
                    username = it
                    dashboard.clearProfileSaveState()
                },
                label = "Nombre de jugador",
                imeAction = ImeAction.Next,
            )
            Spacer(Modifier.height(12.dp))
            // ImeAction.Done here means the keyboard action does not move focus on to the ID
            // field.
            AuthTextField(
                value = email,
                onValueChange = {
                    email = it
                    dashboard.clearProfileSaveState()
                },
                label = "Email",
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Done,
            )

            Spacer(Modifier.height(20.dp))
            Text(
                text = "FREE FIRE ID",
                color = FenreNorColors.purpleAccent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Each keystroke asks the view model to check the ID with save = true. Unlike the two
            // fields above, this one does not clear profileSaveState. The outcome returns through
            // freeFireCheck, which feeds both the card below and the freeFireRejected gate.
            AuthTextField(
                value = freefireId,
                onValueChange = {
                    freefireId = it
                    dashboard.validateFreeFireId(it, save = true)
                },
                label = "Free Fire ID",
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            )
            // Shows the current freeFireCheck state directly beneath the ID field.
            FreeFireVerificationCard(freeFireCheck)

            Spacer(Modifier.height(22.dp))
            // The raw, untrimmed values are sent. canSave is false during Loading, so the button
            // is given enabled = false while the spinner is showing.
            GradientAuthButton(
                text = "Guardar cambios",
                onClick = { dashboard.saveProfile(username, email, freefireId) },
                enabled = canSave,
                loading = profileSaveState is SaveUiState.Loading,
            )
            // Explain why the button is disabled when a required field is blank or invalid (and not just
            // because nothing changed).
            if (profileDirty && (!usernameValid || !emailValid || !freeFireIdValid)) {
                // Only the first failing field is named, checked in the order username, email, ID.
                // For example, a blank name together with a bad email shows only the name hint. A
                // rejected ID whose format is fine shows no hint here.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = when {
                        !usernameValid -> "Completá tu nombre de jugador."
                        !emailValid -> "Ingresá un email válido."
                        else -> "El Free Fire ID debe tener entre 6 y 15 dígitos."
                    },
                    color = FenreNorColors.caution,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The delegated property is copied into a local val because Kotlin cannot smart-cast a
            // delegated property. That copy is what lets the Error branch read message.
            when (val saveState = profileSaveState) {
                is SaveUiState.Success -> {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Perfil actualizado ✓",
                        color = FenreNorColors.success,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                is SaveUiState.Error -> {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = saveState.message,
                        color = FenreNorColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                else -> Unit
            }

            // SEGURIDAD — Change password + Forgot password (non-Google accounts only).
            if (!dashboard.signedInWithGoogle) {
                // The security section, with change and recovery, is shown only when
                // signedInWithGoogle is false.
                Spacer(Modifier.height(26.dp))
                Text(
                    text = "SEGURIDAD",
                    color = FenreNorColors.purpleAccent,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                    letterSpacing = 1.sp,
                )
                // The change-password button below is disabled while passwordState is Loading, but
                // the forgot-password button after it has no such gate.
                Spacer(Modifier.height(10.dp))

                // Change password — glass outline button with lock icon + arrow.
                OutlinedButton(
                    onClick = { showChangePassword = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White.copy(alpha = 0.04f),
                        contentColor = Color.White,
                    ),
                    enabled = passwordState !is SaveUiState.Loading,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = remember { Icons.Filled.Lock },
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "Cambiar contraseña",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                            letterSpacing = 0.5.sp,
                        )
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = "→",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }

                // The recovery button only sets the flag; the dialog at the end of the Box does
                // the rest using AuthViewModel.
                Spacer(Modifier.height(10.dp))

                // Forgot password — opens the password-recovery dialog.
                OutlinedButton(
                    onClick = {
                        showForgotPassword = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.White.copy(alpha = 0.04f),
                        contentColor = FenreNorColors.purpleAccent,
                    ),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "¿Olvidaste tu contraseña?",
                            color = FenreNorColors.purpleAccent,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                            letterSpacing = 0.5.sp,
                        )
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = "→",
                            color = FenreNorColors.purpleAccent,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // Logout calls onLogout straight away, with no confirmation step, and clears no local
            // or dialog state first.
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.White.copy(alpha = 0.04f),
                    contentColor = FenreNorColors.danger,
                ),
            ) {
                Text("Cerrar sesión", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            // App version — centered caption label at the very bottom.
            Text(
                text = "FenreNor v${appVersion()}",
                color = FenreNorColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            ScreenScrollSpacer()
        }

        // Change-password dialog.
        if (showChangePassword) {
            // The dialog reads passwordState directly. Dismissing both hides it and clears
            // passwordState, so reopening never shows an earlier Success or Error. Because the
            // dialog leaves composition when hidden, its remembered fields also start empty on the
            // next open.
            ChangePasswordDialog(
                state = passwordState,
                onConfirm = { current, new -> dashboard.changePassword(current, new) },
                onDismiss = {
                    showChangePassword = false
                    dashboard.clearPasswordState()
                },
            )
        }

        // Forgot-password dialog — shown from Profile (prefilled with the email field).
        if (showForgotPassword) {
            // initialEmail is the field's current text, which may be an unsaved edit. Dismissal
            // clears both the forgot and the reset states, so the next open starts from the first
            // step.
            ForgotPasswordDialog(
                state = forgotState,
                resetState = resetState,
                initialEmail = email,
                onSend = authViewModel::forgotPassword,
                onReset = authViewModel::resetPassword,
                onDismiss = {
                    showForgotPassword = false
                    authViewModel.clearForgotPasswordState()
                    authViewModel.clearResetPasswordState()
                },
            )
        }
    }
}

/** The current avatar: device image if set, else remote URL, else the flat-color initial. */
@Composable
private fun EditableAvatar(dashboard: DashboardViewModel) {
    // Both sources are collected here. Any new path or URL the view model publishes redraws only
    // this avatar.
    val localPath by dashboard.avatarLocalPath.collectAsStateWithLifecycle()
    val remoteUrl by dashboard.avatarRemoteUrl.collectAsStateWithLifecycle()
    // The border is drawn on the clipped circle and the 3 dp padding comes after it, so the
    // picture sits inside the 2.5 dp ring with a small gap.
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .border(2.5.dp, arenaNeonBorder, CircleShape)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed on the path so it isn't redecoded on every recomposition.
        val localBitmap = remember(localPath) {
            // A path is used only if it is non-blank and the file exists. decodeFile returning
            // null and any thrown exception both give a null bitmap, which falls through to the
            // remote URL. Existence is checked only when the path changes, so a file removed later
            // keeps showing its cached bitmap.
            localPath?.takeIf { it.isNotBlank() && File(it).exists() }
                ?.let { path -> runCatching { BitmapFactory.decodeFile(path) }.getOrNull() }
        }
        when {
            // The priority is local bitmap, then a non-blank remote URL loaded by Coil's
            // AsyncImage, then the initial. Both image branches crop to fill the circle.
            localBitmap != null -> Image(
                bitmap = localBitmap.asImageBitmap(),
                contentDescription = "Mi foto de perfil",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
            !remoteUrl.isNullOrBlank() -> AsyncImage(
                model = remoteUrl,
                contentDescription = "Mi foto de perfil",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
            else -> ProfileInitial(dashboard.avatarInitial, dashboard.avatarSeed)
        }
    }
}

/**
 * Draws a filled circle whose color comes from FenreNorColors.avatarFlatColor for the given seed,
 * with the initial centered on it.
 */
@Composable
private fun ProfileInitial(initial: String, seed: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FenreNorColors.avatarFlatColor(seed)),
        contentAlignment = Alignment.Center,
    ) {
        // A blank initial, such as "" or " ", falls back to "A"; any other value is shown as
        // given.
        Text(
            text = if (initial.isBlank()) "A" else initial,
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Modal to change the password (signed-in user): current + new + confirm, with live rules. */
@Composable
private fun ChangePasswordDialog(
    state: SaveUiState,
    onConfirm: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The fields use plain remember, so they start empty every time the dialog enters composition
    // and are lost on rotation.
    var current by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // submitted turns true on the first confirm tap. Until then the "required" errors stay hidden,
    // while format and mismatch errors show as soon as something is typed.
    var submitted by remember { mutableStateOf(false) }
    val loading = state is SaveUiState.Loading
    val success = state is SaveUiState.Success

    // The rules are re-evaluated on every recomposition. Together, allMet and the four flags drive
    // both canSubmit and the checklist under the new-password field.
    val rules = AuthValidators.evaluatePassword(newPass)
    val currentError = if (submitted && current.isBlank()) "Ingresá tu contraseña actual" else null
    // The format error takes priority over the required error. For example, "abc" shows "No cumple
    // los requisitos mínimos" whether or not submitted is set, while an empty field shows "La
    // contraseña es obligatoria" only after a tap.
    val newError = when {
        newPass.isNotBlank() && !rules.allMet -> "No cumple los requisitos mínimos"
        submitted && newPass.isBlank() -> "La contraseña es obligatoria"
        else -> null
    }
    // A mismatch shows live, before any tap. For example, new "Abcdef12" with confirm "Abcdef1"
    // already flags "Las contraseñas no coinciden".
    val confirmError = when {
        confirm.isNotBlank() && confirm != newPass -> "Las contraseñas no coinciden"
        submitted && confirm.isBlank() -> "Confirmá la nueva contraseña"
        else -> null
    }
    // This is the error text from the view model's last attempt, shown under the form until the
    // state changes.
    val errorMessage = (state as? SaveUiState.Error)?.message

    // canSubmit does not depend on submitted. When it is false, tapping Actualizar only sets
    // submitted, which reveals the required-field errors.
    val canSubmit = current.isNotBlank() && rules.allMet && confirm.isNotBlank() && confirm == newPass

    // While loading, a dismiss request is ignored here, and the DialogProperties at the end also
    // turn off back-press and outside-tap dismissal.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text(if (success) "Contraseña actualizada" else "Cambiar contraseña", fontWeight = FontWeight.Bold) },
        text = {
            if (success) {
                // After success the form is replaced by this message. The typed values stay in
                // memory only until the dialog leaves composition.
                Text("Tu contraseña se actualizó. Ya podés usarla para iniciar sesión.", color = FenreNorColors.textSecondary)
            } else {
                Column {
                    // A null supportingText reserves no space, so the error line appears only when
                    // currentError is set.
                    TextField(
                        value = current,
                        onValueChange = { current = it },
                        label = { Text("Contraseña actual", fontSize = 14.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = ArenaDialogTextFieldSpec.colors(),
                        isError = currentError != null,
                        visualTransformation = PasswordVisualTransformation(),
                        supportingText = currentError?.let { { Text(it, color = FenreNorColors.danger) } },
                    )
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = newPass,
                        onValueChange = { newPass = it },
                        label = { Text("Nueva contraseña", fontSize = 14.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = ArenaDialogTextFieldSpec.colors(),
                        isError = newError != null,
                        visualTransformation = PasswordVisualTransformation(),
                        supportingText = {
                            Column {
                                // The minimum length is read from the validator's constant, so the
                                // label always matches the rule that is checked.
                                PasswordRuleLine("Mínimo ${AuthValidators.PASSWORD_MIN_LENGTH} caracteres", rules.minLength)
                                PasswordRuleLine("Una letra mayúscula", rules.uppercase)
                                PasswordRuleLine("Una letra minúscula", rules.lowercase)
                                PasswordRuleLine("Un número (0-9)", rules.digit)
                            }
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                    TextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text("Confirmar nueva contraseña", fontSize = 14.sp) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = ArenaDialogTextFieldSpec.colors(),
                        isError = confirmError != null,
                        visualTransformation = PasswordVisualTransformation(),
                        supportingText = confirmError?.let { { Text(it, color = FenreNorColors.danger) } },
                    )
                    // A server or save error appears under the confirm field, separate from the
                    // per-field errors.
                    errorMessage?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = FenreNorColors.danger, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    submitted = true
                    when {
                        // In the success state the same button closes the dialog. The caller's
                        // onDismiss then hides it and clears passwordState.
                        success -> onDismiss()
                        // Both passwords are sent exactly as typed, so leading or trailing
                        // spaces count as characters.
                        canSubmit -> onConfirm(current, newPass)
                    }
                },
                enabled = !loading,
            ) {
                // The label follows the same success flag that switches the button's action
                // between closing and submitting.
                val label = if (success) "Cerrar" else "Actualizar"
                Text(label)
            }
        },
        dismissButton = {
            if (!success) {
                // Cancel is hidden after success, leaving Cerrar as the only way out, and it is
                // disabled while a request is loading.
                TextButton(onClick = onDismiss, enabled = !loading) {
                    Text("Cancelar")
                }
            }
        },
        containerColor = Color(0xFF10131A),
        titleContentColor = Color.White,
        textContentColor = FenreNorColors.textSecondary,
        properties = DialogProperties(dismissOnBackPress = !loading, dismissOnClickOutside = !loading),
    )
}
