/*
 * Drives the screen where a player pays a tournament entry fee by copying bank details and
 * uploading an image of the transfer receipt. PaymentScreen collects five flows from
 * DashboardViewModel and derives the tournament, the player's registration and whether a seat
 * reservation is needed. From those it picks a single branch: an error or loading state, a free
 * tournament, closed registrations, seat-reservation progress or failure, or PaymentContent.
 * PaymentContent runs a one-second countdown through reservationRemainingMs, shows copyable rows
 * through CopyableBankRow and shows a card chosen by payment status, where ProofPickerCard sends
 * the receipt to uploadPaymentProof or registerAndPay. A Success upload state sends the player
 * home, and leaving the screen calls releaseSeat.
 */
package com.fenrenor.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenrenor.app.network.RealtimeClient
import com.fenrenor.app.network.Registration
import com.fenrenor.app.network.SeatReservation
import com.fenrenor.app.network.Tournament
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

/**
 * Pantalla dedicada al pago de la inscripción a un torneo.
 *
 * Flujo:
 *  - Si el jugador todavía no está inscrito, la pantalla primero pide elegir el comprobante
 *    y, al enviarlo, llama a `registerAndPay` (inscribe + sube la prueba).
 *  - Si ya tiene inscripción: estado `pending` o `rejected` => subir comprobante (`uploadPaymentProof`);
 *    `submitted` => esperando al admin; `approved` => inscripción confirmada (con sala si hay).
 */
@Composable
fun PaymentScreen(
    dashboard: DashboardViewModel,
    tournamentId: Int,
    onBack: () -> Unit,
    /** Tras enviar (o registrar) el pago se vuelve al inicio. */
    onHome: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen's lifecycle is below STARTED and resumes with the latest value.
    val tournamentsState by dashboard.tournaments.collectAsStateWithLifecycle()
    val registrationsState by dashboard.registrations.collectAsStateWithLifecycle()
    val settingsState by dashboard.publicSettings.collectAsStateWithLifecycle()
    val uploadState by dashboard.paymentUploadState.collectAsStateWithLifecycle()
    val seatState by dashboard.seatReservation.collectAsStateWithLifecycle()

    // Used only by onCopyRequested further down, which writes the raw value of a bank or room row
    // to the system clipboard.
    val clipboard = LocalClipboardManager.current
    // Stays null until the list is Ready and contains `tournamentId`. The screen shows the loading
    // spinner while the list loads, then an error with a retry.
    val tournament = (tournamentsState as? LoadState.Ready)?.data
        ?.firstOrNull { it.id == tournamentId }
    // Null both when the player has no registration for this tournament and when the registrations
    // list is not Ready, so both cases are treated as "not registered" downstream.
    val registration = (registrationsState as? LoadState.Ready)?.data
        ?.firstOrNull { it.tournamentId == tournamentId }
    // Settings may be null until loaded, and then every bank field passed to PaymentContent is
    // null and renders as "—".
    val publicSettings = settingsState
    val bank = publicSettings?.bank
    // La pantalla se abre desde cualquier estado (una inscripción rechazada también viene a
    // reintentar el pago), así que el gating de entrada por estado vive acá adentro.
    val registrationOpen = tournament != null && isRegistrationOpen(tournament)
    // Reserva de cupo: si el jugador todavía no pagó y el torneo es de pago con inscripciones
    // abiertas, entrar acá reserva un asiento.
    val seatReservingRequired = tournament != null &&
        tournament.entryFee > 0 &&
        registrationOpen &&
        (registration == null ||
            registration.paymentStatus == "pending" ||
            registration.paymentStatus == "rejected")

    // Refresca datos al abrir (el tap puede venir de datos cacheados) y limpia estados viejos.
    LaunchedEffect(tournamentId) {
        // A tournament not in the list yet is loaded in view, so a failed or empty load shows.
        dashboard.loadTournaments(silent = tournament != null)
        // Registrations and public settings are always refreshed here, whatever is cached, because
        // the payment status and bank data shown below come from them.
        dashboard.loadRegistrations(true)
        dashboard.loadPublicSettings(true)
        // Clearing the upload state on entry keeps a Success left over from an earlier visit from
        // firing the onHome effect below as soon as this screen opens.
        dashboard.clearPaymentUploadState()
    }
    // Keyed on the requirement and the tournament id, so it runs again when, for example,
    // refreshed registrations turn the requirement off or on. It reads seatReservation.value
    // directly to see the state at that moment, and it skips the call when a reservation is
    // already Ready or a request is Loading, so a second run does not request a second seat.
    LaunchedEffect(seatReservingRequired, tournament?.id) {
        if (seatReservingRequired) {
            val existing = (dashboard.seatReservation.value as? LoadState.Ready)?.data
            if (existing == null && dashboard.seatReservation.value !is LoadState.Loading) {
                dashboard.reserveSeat(tournamentId)
            }
        }
    }
    // Libera el cupo reservado al salir de la pantalla.
    DisposableEffect(tournamentId) {
        // Runs when the screen leaves composition or tournamentId changes. It calls releaseSeat
        // unconditionally, including when no seat was ever reserved, such as a free or approved
        // tournament.
        onDispose { dashboard.releaseSeat(tournamentId) }
    }
    // Keyed on uploadState, so it reacts to each new state once. The state is cleared before
    // navigating so that a re-run of this effect cannot call onHome a second time.
    LaunchedEffect(uploadState) {
        if (uploadState is SaveUiState.Success) {
            dashboard.clearPaymentUploadState()
            // Pago enviado/registrado => volver al inicio.
            onHome()
        }
    }

    // Held with remember only, so the picked image is kept across recompositions but not across a
    // configuration change that recreates the screen.
    var localSelection by remember { mutableStateOf<Uri?>(null) }
    // PickVisualMedia hands back null when the user cancels the picker. The callback ignores that
    // case, so the previously picked image stays selected.
    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) localSelection = uri
    }

    // The whole screen scrolls as one Column, so the header, the state cards and the trailing
    // BottomBarScrollSpacer all move together.
    Box(modifier = modifier.fillMaxSize().background(arenaDashboardBackground)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // ---- Header ----
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Back goes to the caller. This differs from the free-tournament button, which
                // goes home.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                }
                Text(
                    text = "PAGO DE INSCRIPCIÓN",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )
            }
            Spacer(Modifier.height(6.dp))
            // Shows the generic "Torneo" until a tournament with this id is found in a Ready list.
            Text(
                text = tournament?.name ?: "Torneo",
                style = MaterialTheme.typography.titleMedium,
                color = FenreNorColors.purpleAccent,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2
            )
            Spacer(Modifier.height(14.dp))

            // Set only when the reservation flow is Ready. Loading, Error or any other state
            // leaves it null.
            val reservation = (seatState as? LoadState.Ready)?.data
            // The branches below are tested in order and the first match wins. A Ready list
            // without this id, or an Error, shows this card, and the message falls back to "no
            // longer available" when the state is not an Error. A list that is still Loading falls
            // through to the spinner branch next.
            if (tournament == null && tournamentsState !is LoadState.Loading) {
                PaymentStateCard(
                    tone = FenreNorColors.danger,
                    icon = Icons.Filled.ErrorOutline,
                    title = "No se pudo cargar el torneo",
                    message = (tournamentsState as? LoadState.Error)?.message ?: "El torneo ya no está disponible."
                )
                Spacer(Modifier.height(14.dp))
                // Retry calls loadTournaments with its default arguments, unlike the entry effect,
                // which passes silent explicitly.
                GradientAuthButton(
                    text = "Reintentar",
                    onClick = { dashboard.loadTournaments() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
            } else if (tournament == null) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = FenreNorColors.purpleBright)
                        Spacer(Modifier.height(12.dp))
                        Text("Cargando el torneo…", color = FenreNorColors.textSecondary)
                    }
                }
            } else if (tournament.entryFee <= 0) {
                // A fee of zero or less ends the flow here, before any check on reservation or
                // registration. seatReservingRequired is also false in this case, so no seat is
                // requested.
                PaymentStateCard(
                    tone = FenreNorColors.success,
                    icon = Icons.Filled.CheckCircle,
                    title = "Este torneo es gratuito",
                    message = "No necesitás subir ningún comprobante. Tu inscripción se confirma al instante."
                )
                Spacer(Modifier.height(14.dp))
                GradientAuthButton(
                    text = "Volver",
                    onClick = onHome,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
            } else if (!registrationOpen && registration == null) {
                // Inscripciones cerradas. Nota: un jugador con pago `pending` SÍ puede volver
                // acá (a adjuntar el comprobante) aunque ya se venció el plazo — el gate es
                // por el estado del pago, no por la fecha.
                PaymentStateCard(
                    tone = FenreNorColors.textSecondary,
                    icon = Icons.Filled.ErrorOutline,
                    title = "Inscripciones cerradas",
                    message = "Las inscripciones finalizan 10 minutos antes del inicio del torneo. Ya no se pueden reservar cupos nuevos. El torneo arranca a la hora oficial."
                )
                // This branch is reached only without a registration. A player who already has
                // one, even a pending or rejected one, still gets PaymentContent after the
                // deadline.
                Spacer(Modifier.height(14.dp))
                GradientAuthButton(
                    text = "Volver",
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
            } else if (seatReservingRequired && seatState is LoadState.Loading) {
                // Shown only while a needed reservation request is in flight. When no seat is
                // needed, a Loading seat state is ignored and the flow goes on to PaymentContent.
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = FenreNorColors.purpleBright)
                        Spacer(Modifier.height(12.dp))
                        Text("Reservando tu cupo…", color = FenreNorColors.textSecondary)
                    }
                }
            } else if (seatReservingRequired && seatState is LoadState.Error) {
                // The explicit cast is needed because seatState is a delegated property, and
                // Kotlin cannot smart-cast it even though the branch condition already checked for
                // Error.
                PaymentStateCard(
                    tone = FenreNorColors.danger,
                    icon = Icons.Filled.ErrorOutline,
                    title = "No se pudo reservar el cupo",
                    message = (seatState as LoadState.Error).message
                )
                Spacer(Modifier.height(14.dp))
                GradientAuthButton(
                    text = "Volver",
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                )
            } else if (seatReservingRequired && reservation == null) {
                // Transiente breve: la reserva todavía no llegó.
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    // Covers a seat state that is neither Loading, Error nor Ready while a seat is
                    // needed, for example the moment before the reservation effect has run.
                    CircularProgressIndicator(color = FenreNorColors.purpleBright)
                }
            } else {
                // La reserva solo se pasa cuando el cupo hace falta (deadline para el temporizador).
                val activeReservation = if (seatReservingRequired) reservation else null
                // Bank fields arrive as nullable strings and are replaced inside PaymentContent.
                // The reservation is passed only when a seat is needed, so a submitted or approved
                // registration gets no countdown row.
                PaymentContent(
                    model = dashboard,
                    tournament = tournament,
                    registration = registration,
                    seatReservation = activeReservation,
                    bankAlias = bank?.alias,
                    bankAccount = bank?.accountNumber,
                    bankHolder = bank?.accountHolder,
                    bankName = bank?.bankName,
                    bankInstructions = bank?.instructions,
                    selectedUri = localSelection,
                    uploadState = uploadState,
                    onPick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onClearPicked = {
                        localSelection = null
                        dashboard.clearPaymentUploadState()
                    },
                    onCopyRequested = { value -> clipboard.setText(AnnotatedString(value)) },
                    onBack = onBack
                )
            }
            BottomBarScrollSpacer()
        }
    }
}

/**
 * Renders the body for a paid tournament that the player may act on: the reservation countdown,
 * the copyable transfer data and one card chosen by payment status. It receives the view model
 * itself because several actions, namely re-reserving, uploading and registering, call it
 * directly.
 */
@Composable
private fun PaymentContent(
    model: DashboardViewModel,
    tournament: Tournament,
    registration: Registration?,
    seatReservation: SeatReservation?,
    bankAlias: String?,
    bankAccount: String?,
    bankHolder: String?,
    bankName: String?,
    bankInstructions: String?,
    selectedUri: Uri?,
    uploadState: SaveUiState,
    onPick: () -> Unit,
    onClearPicked: () -> Unit,
    onCopyRequested: (String) -> Unit,
    onBack: () -> Unit
) {
    // A missing registration defaults to "pending", which sends a new player into the else branch
    // below, where submitting calls registerAndPay instead of uploadPaymentProof.
    val paymentStatus = registration?.paymentStatus ?: "pending"
    val isUploading = uploadState is SaveUiState.Loading
    // Recomputed here from the tournament, and used only to choose between the "expired" and
    // "closed" messages once the countdown reaches zero.
    val registrationOpen = isRegistrationOpen(tournament)

    // Temporizador del cupo reservado: deadline = fin de la reserva, acotado al cierre
    // oficial de inscripciones.
    var reservationMs by remember(seatReservation?.id, seatReservation?.expiresAt, tournament.id, tournament.registrationClosesMs) {
        mutableStateOf(reservationRemainingMs(seatReservation, tournament))
    }
    // The loop has no exit of its own. It ends when delay is cancelled because a key changed or
    // the content left composition. Each tick recomputes the time from the deadline instead of
    // subtracting one second, so the display does not drift.
    LaunchedEffect(seatReservation?.id, seatReservation?.expiresAt, tournament.id, tournament.registrationClosesMs) {
        while (true) {
            reservationMs = reservationRemainingMs(seatReservation, tournament)
            delay(1_000)
        }
    }

    // Without a reservation this whole block is skipped, and reservationMs stays 0, which matters
    // for canSubmitProof below.
    if (seatReservation != null) {
        if (reservationMs > 0) {
            // Integer division truncates. For example, 125_400 ms gives 125 s, so 2 min and 5 s,
            // shown as "2 min". Anything under 60_000 ms, such as 59_999 ms, shows seconds, here
            // 59 s.
            val totalSeconds = reservationMs / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            val label = if (minutes >= 1) {
                "Cupo reservado · $minutes min restantes"
            } else {
                "Cupo reservado · $seconds s restantes"
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = FenreNorColors.success,
                fontWeight = FontWeight.ExtraBold
            )
        } else if (registrationOpen) {
            // Only an expired reservation while registrations are still open offers a new
            // reservation. After closing, the last branch below shows "Inscripciones cerradas"
            // instead.
            Text(
                text = "La reserva de cupo expiró",
                style = MaterialTheme.typography.labelMedium,
                color = FenreNorColors.danger,
                fontWeight = FontWeight.ExtraBold
            )
            // Permite volver a reservar el cupo.
            Spacer(Modifier.height(2.dp))
            // Re-reserving moves the seat state through Loading, and while a seat is still needed
            // the parent screen swaps this content for its "Reservando tu cupo…" spinner.
            androidx.compose.material3.TextButton(
                onClick = { model.reserveSeat(tournament.id) }
            ) { Text("Reservar otra vez") }
        } else {
            Text(
                text = "Inscripciones cerradas",
                style = MaterialTheme.typography.labelMedium,
                color = FenreNorColors.textSecondary,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // ---- Datos bancarios (alias / CBU / titular / monto) — copiables ----
    Text(
        text = "DATOS PARA TRANSFERIR",
        style = MaterialTheme.typography.labelMedium,
        color = FenreNorColors.purpleAccent,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.2.sp
    )
    Spacer(Modifier.height(8.dp))
    ArenaCard(elevated = true, cornerRadius = 16.dp) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Missing values display as "—", and CopyableBankRow treats that exact string as not
            // copyable, so no Copy button appears for it.
            CopyableBankRow(label = "Alias", value = bankAlias ?: "—", onCopyRequested = onCopyRequested)
            Spacer(Modifier.height(8.dp))
            CopyableBankRow(label = "CBU", value = bankAccount ?: "—", onCopyRequested = onCopyRequested)
            Spacer(Modifier.height(8.dp))
            CopyableBankRow(label = "Titular", value = bankHolder ?: "—", onCopyRequested = onCopyRequested)
            // Bank name and instructions are optional, and a blank string hides them the same way
            // as null.
            if (!bankName.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                CopyableBankRow(label = "Banco", value = bankName, onCopyRequested = onCopyRequested)
            }
            if (!bankInstructions.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = bankInstructions,
                    style = MaterialTheme.typography.bodySmall,
                    color = FenreNorColors.textSecondary
                )
            }
            // The parent only reaches PaymentContent when the fee is positive, so with the shown
            // caller the exact amount always appears.
            if (tournament.entryFee > 0) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Importe exacto: ${formatMoney(tournament.entryFee)}",
                    style = MaterialTheme.typography.titleSmall,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
    }
    Spacer(Modifier.height(18.dp))

    // ---- Estado del pago / gestión del comprobante ----
    when (paymentStatus) {
        "approved" -> {
            // Reached only when the registration reports "approved". A missing registration never
            // lands here, because it defaults to "pending".
            PaymentStateCard(
                tone = FenreNorColors.success,
                icon = Icons.Filled.CheckCircle,
                title = "Inscripción confirmada",
                message = "Tu pago fue aprobado por el administrador."
            )
            Spacer(Modifier.height(14.dp))
            // Muestra la sala configurada a nivel de la inscripción (puede ser específica por
            // jugador) o, si no, la genérica del torneo.
            val displayRoomId = registration?.roomId?.takeIf { it.isNotBlank() } ?: tournament.roomId
            val displayRoomPassword = registration?.roomPassword?.takeIf { it.isNotBlank() } ?: tournament.roomPassword
            // Without any room id the summary card is hidden completely, and with it the "Ver mis
            // registros" button.
            if (!displayRoomId.isNullOrBlank()) {
                ArenaCard(elevated = true, cornerRadius = 16.dp) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = "RESUMEN DE LA SALA",
                            style = MaterialTheme.typography.labelMedium,
                            color = FenreNorColors.success,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.2.sp
                        )
                        Spacer(Modifier.height(10.dp))
                        CopyableBankRow(label = "ID de sala", value = displayRoomId, onCopyRequested = onCopyRequested)
                        if (!displayRoomPassword.isNullOrBlank()) {
                            Spacer(Modifier.height(8.dp))
                            CopyableBankRow(label = "Contraseña", value = displayRoomPassword, onCopyRequested = onCopyRequested)
                        }
                        Spacer(Modifier.height(12.dp))
                        // This button is labelled as going to the registrations list, but it just
                        // calls onBack.
                        GradientAuthButton(
                            text = "Ver mis registros",
                            onClick = onBack,
                            shape = RoundedCornerShape(14.dp)
                        )
                    }
                }
            }
        }
        "submitted" -> {
            // No picker is offered while the proof awaits review. The card changes only when
            // refreshed registration data reports another status.
            PaymentStateCard(
                tone = FenreNorColors.caution,
                icon = Icons.Filled.UploadFile,
                title = "Pago pendiente de revisión",
                message = "Recibimos tu comprobante. El estado cambia acá mismo en vivo cuando el administrador lo revise."
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "Ya podés volver al inicio: el veredicto del admin te llega por la campanita y lo ves actualizado en Mis Registros.",
                style = MaterialTheme.typography.bodySmall,
                color = FenreNorColors.textSecondary
            )
        }
        "rejected" -> {
            PaymentStateCard(
                tone = FenreNorColors.danger,
                icon = Icons.Filled.ErrorOutline,
                title = "Pago rechazado",
                message = "El administrador rechazó el comprobante. Volvé a subirlo o contactate con el organizador."
            )
            Spacer(Modifier.height(14.dp))
            // The status shown here can only come from an existing registration, so the null check
            // on registration guards the type more than a real case. Submitting without a picked
            // image does nothing.
            ProofPickerCard(
                selectedUri = selectedUri,
                isUploading = isUploading,
                actionLabel = if (selectedUri != null) "Ya pagué" else "Elegir comprobante",
                onPick = onPick,
                onClearPicked = onClearPicked,
                onSubmit = {
                    if (selectedUri != null && registration != null) {
                        model.uploadPaymentProof(registration.id, selectedUri)
                    }
                }
            )
        }
        else -> { // pending (y cualquier estado desconocido) => pedir el comprobante
            // Sin registro solo se habilita con reserva vigente; con registro siempre se
            // puede subir el comprobante.
            val canSubmitProof = registration != null || reservationMs > 0
            PaymentStateCard(
                tone = FenreNorColors.purpleAccent,
                icon = Icons.Filled.UploadFile,
                title = "Falta subir el comprobante",
                message = "Elegí la captura de la transferencia y presioná \"Ya pagué\"."
            )
            Spacer(Modifier.height(14.dp))
            // enabled switches ProofPickerCard between the picker and its read-only notice. Only
            // this branch passes it, so the rejected branch always allows re-uploading.
            ProofPickerCard(
                selectedUri = selectedUri,
                isUploading = isUploading,
                actionLabel = if (selectedUri != null) "Ya pagué" else "Elegir comprobante",
                enabled = canSubmitProof,
                onPick = onPick,
                onClearPicked = onClearPicked,
                onSubmit = {
                    val uri = selectedUri ?: return@ProofPickerCard
                    if (registration != null) {
                        model.uploadPaymentProof(registration.id, uri)
                    } else {
                        // Without a registration, one call both registers the player and attaches
                        // the proof. On success the upload state reaches Success and the parent's
                        // effect navigates home.
                        model.registerAndPay(tournament.id, uri)
                    }
                }
            )
        }
    }

    // The error stays visible until the upload state changes, for example when the picked image is
    // cleared or on the next entry to the screen, because both clear it.
    if (uploadState is SaveUiState.Error) {
        Spacer(Modifier.height(10.dp))
        Text(
            text = uploadState.message,
            style = MaterialTheme.typography.bodySmall,
            color = FenreNorColors.danger
        )
    }
}

/**
 * A reusable status card where the icon and title share the tone colour. The icon has no content
 * description because the title already carries the meaning.
 */
@Composable
fun PaymentStateCard(
    tone: Color,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    message: String
) {
    ArenaCard(elevated = false, cornerRadius = 16.dp) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tone)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = tone,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = FenreNorColors.textSecondary
                )
            }
        }
    }
}

/** Tarjeta para elegir (o reemplazar) el comprobante y enviarlo con [actionLabel]. */
@Composable
private fun ProofPickerCard(
    selectedUri: Uri?,
    isUploading: Boolean,
    actionLabel: String,
    enabled: Boolean = true,
    onPick: () -> Unit,
    onClearPicked: () -> Unit,
    onSubmit: () -> Unit
) {
    // Shows one of three bodies, in priority order: the disabled notice, a preview of the picked
    // image, or a tap target that opens the picker. The submit area below it appears only when
    // enabled.
    ArenaCard(elevated = false, cornerRadius = 16.dp) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "COMPROBANTE",
                style = MaterialTheme.typography.labelMedium,
                color = FenreNorColors.purpleAccent,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.2.sp
            )
            Spacer(Modifier.height(10.dp))
            if (!enabled) {
                Text(
                    text = "Las inscripciones cerraron. Ya no se pueden enviar comprobantes nuevos, pero tu pago existente sigue en revisión.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = FenreNorColors.textSecondary
                )
            } else if (selectedUri != null) {
                // While uploading, the preview's retry and clear actions are disabled, so the
                // image being sent cannot be swapped mid-upload.
                SelectedImagePreview(
                    uri = selectedUri,
                    onRetry = onPick,
                    onClear = onClearPicked,
                    enabled = !isUploading,
                    filledLabel = "Comprobante adjunto"
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.05f))
                        .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
                        .clickable(enabled = enabled && !isUploading) { onPick() }
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.UploadFile, contentDescription = null, modifier = Modifier.size(30.dp), tint = FenreNorColors.purpleAccent)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Tocá para elegir una imagen",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            if (enabled) {
                Spacer(Modifier.height(14.dp))
                // During an upload a small spinner replaces the action button completely, so
                // onSubmit cannot be triggered twice.
                if (isUploading) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = FenreNorColors.purpleBright,
                            strokeWidth = 2.dp
                        )
                    }
                } else {
                    // The button stays disabled until an image is picked. The caller sets
                    // actionLabel to match, "Elegir comprobante" versus "Ya pagué".
                    GradientAuthButton(
                        text = actionLabel,
                        onClick = onSubmit,
                        enabled = selectedUri != null && !isUploading,
                        shape = RoundedCornerShape(14.dp)
                    )
                }
            }
        }
    }
}

/** Tiempo restante del cupo reservado: deadline del servidor (campo `expiresAt` de la
 * reserva) acotado al cierre oficial de inscripciones. */
private fun reservationRemainingMs(
    reservation: SeatReservation?,
    tournament: Tournament
): Long {
    // Returns 0 without a reservation, which callers read as no time left.
    if (reservation == null) return 0L
    // Si la fecha de vencimiento no se puede leer, se usan los segundos restantes de la reserva.
    val expiresMs = DashboardDates.parse(reservation.expiresAt)?.time
        ?: return reservation.remainingSeconds.coerceAtLeast(0) * 1000L
    // The earlier of the two deadlines wins. For example, expiresMs 1_000_000 and
    // registrationClosesMs 900_000 give 900_000. A null close time leaves expiresMs as the
    // deadline.
    val deadlineMs = tournament.registrationClosesMs?.let { minOf(expiresMs, it) } ?: expiresMs
    // Measured against RealtimeClient.nowOnServer() and clamped so the result is never negative.
    // Continuing the example, a time of 840_000 leaves 60_000 ms, which PaymentContent shows as "1
    // min".
    return (deadlineMs - RealtimeClient.nowOnServer()).coerceAtLeast(0L)
}

/** Fila de dato bancario con botón "Copiar" que escribe al portapapeles y confirma brevemente. */
@Composable
private fun CopyableBankRow(label: String, value: String, onCopyRequested: (String) -> Unit) {
    // Blank values and the "—" placeholder that PaymentContent substitutes for missing data get no
    // Copy button.
    val canCopy = value.isNotBlank() && value != "—"
    // Keyed on value, so a row whose content changes drops any "copied" confirmation left from the
    // old value.
    var justCopied by remember(value) { mutableStateOf(false) }
    // The effect restarts only when justCopied or value changes. A second tap while the row
    // already shows "¡Copiado!" sets the same true value, so the confirmation still ends 1.6 s
    // after the first tap.
    LaunchedEffect(justCopied, value) {
        if (justCopied) {
            delay(1_600)
            justCopied = false
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all spare width, which pushes the Copy button to the row's
        // right edge however long the value is.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = MaterialTheme.typography.labelSmall, color = FenreNorColors.textSecondary)
            Text(text = value, style = MaterialTheme.typography.bodyMedium, color = Color.White, fontWeight = FontWeight.Bold)
        }
        if (canCopy) {
            androidx.compose.material3.TextButton(
                onClick = {
                    onCopyRequested(value)
                    justCopied = true
                }
            ) {
                // Icon, label, tint and accessibility description all switch together on
                // justCopied, so screen readers also announce the copied state.
                Icon(
                    if (justCopied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                    contentDescription = if (justCopied) "$label copiado" else "Copiar $label",
                    modifier = Modifier.size(16.dp),
                    tint = if (justCopied) FenreNorColors.success else FenreNorColors.purpleAccent
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = if (justCopied) "¡Copiado!" else "Copiar",
                    fontSize = 13.sp,
                    color = if (justCopied) FenreNorColors.success else FenreNorColors.purpleAccent,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
