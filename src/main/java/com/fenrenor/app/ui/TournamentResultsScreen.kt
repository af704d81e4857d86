/*
 * Shows a tournament's leaderboard and, while its results are being validated, lets the player
 * send a screenshot of their match result. On entry it clears the upload state and loads the
 * leaderboard, and each change of the upload state is watched so that a successful upload triggers
 * refreshResultsNow. The Ready view lists one row per entry and adds the upload section only for a
 * player with an approved payment in a settling tournament. That section shows a sent notice, a
 * validated notice or ResultUploadCard, depending on the registration's result status, and
 * ResultUploadCard holds the chosen image until the player uploads it.
 */
package com.fenrenor.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenrenor.app.network.LeaderboardEntry
import com.fenrenor.app.network.LeaderboardResponse
import com.fenrenor.app.network.Registration

/**
 * Tabla final de un torneo (posición, jugador, kills, ganancia y estados), con la fila propia
 * marcada, y la subida de la captura del resultado mientras se validan los resultados.
 */
@Composable
fun TournamentResultsScreen(
    viewModel: DashboardViewModel,
    tournamentId: Int,
    onBack: () -> Unit,
) {
    val leaderboard by viewModel.leaderboard.collectAsStateWithLifecycle()
    val uploadState by viewModel.resultUploadState.collectAsStateWithLifecycle()
    // Reading .value subscribes the screen to registrations, so the registrationFor call in the
    // Ready branch is evaluated again when they change.
    viewModel.registrations.collectAsStateWithLifecycle().value
    // Keyed on tournamentId, this runs on entry and whenever the id changes. The upload state is
    // cleared before the leaderboard load starts.
    LaunchedEffect(tournamentId) {
        viewModel.clearResultUploadState()
        viewModel.loadLeaderboard(tournamentId)
    }
    // Keyed on the upload state itself, so every new state re-runs the block, and only a Success
    // state triggers refreshResultsNow.
    LaunchedEffect(uploadState) {
        if (uploadState is SaveUiState.Success) viewModel.refreshResultsNow(tournamentId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(arenaDashboardBackground)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        BackHeader("RESULTADOS", onBack)
        // The copy into state allows smart casts in the branches, which the delegated property
        // cannot do.
        when (val state = leaderboard) {
            is LoadState.Loading -> Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FenreNorColors.purpleBright)
            }
            is LoadState.Error -> Text(state.message, color = FenreNorColors.danger, modifier = Modifier.padding(vertical = 24.dp))
            is LoadState.Ready -> {
                LeaderboardContent(state.data)
                val registration = viewModel.registrationFor(tournamentId)
                // If the response has no tournament, the nullable equals compares null with
                // "settling" and returns false, so the upload section stays hidden.
                val settling = state.data.tournament?.phase.equals("settling", ignoreCase = true)
                // All three conditions must hold: a registration exists, the tournament phase is
                // settling in any letter case, and the payment status is exactly "approved".
                if (registration != null && settling && registration.paymentStatus == "approved") {
                    Spacer(Modifier.height(16.dp))
                    // "submitted" and "reviewed" show notices instead of the card; any other
                    // result status, including null, shows the upload card, which uploads for this
                    // registration's id.
                    when (registration.resultStatus) {
                        "submitted" -> Text("Captura enviada. El admin valida tus kills.", color = FenreNorColors.success)
                        "reviewed" -> Text("Tu resultado ya fue validado.", color = FenreNorColors.success)
                        else -> ResultUploadCard(registration, uploadState) { uri -> viewModel.uploadMatchResult(registration.id, uri) }
                    }
                }
            }
        }
        ScreenScrollSpacer()
    }
}

@Composable
private fun LeaderboardContent(data: LeaderboardResponse) {
    // The header line is drawn only when the response carries its tournament.
    data.tournament?.let { tournament ->
        Text(tournament.name, color = FenreNorColors.purpleAccent, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium)
        // data.finished chooses between "Tabla final" and "Resultados en validación"; the player
        // count and the per-kill amount follow either way.
        Text(
            (if (data.finished) "Tabla final" else "Resultados en validación") +
                " · ${data.totalPlayers} jugadores · ${formatMoney(tournament.killReward)} por kill",
            color = FenreNorColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(Modifier.height(12.dp))
    // On an empty list the message shows and the forEach below draws nothing.
    if (data.leaderboard.isEmpty()) {
        Text("Todavía no hay resultados cargados.", color = FenreNorColors.textSecondary)
    }
    data.leaderboard.forEach { entry ->
        LeaderboardRow(entry)
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun LeaderboardRow(entry: LeaderboardEntry) {
    // The first non-null of nickname, username and freefireId is used, with "Jugador" when all are
    // null.
    val name = entry.nickname ?: entry.username ?: entry.freefireId ?: "Jugador"
    ArenaCard(
        elevated = entry.isMe,
        cornerRadius = 14.dp,
        borderColor = if (entry.isMe) FenreNorColors.purpleBright else Color.White.copy(alpha = 0.08f),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 44dp width keeps the names lined up whatever the position's digit count.
            Text("#${entry.position}", color = FenreNorColors.purpleAccent, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.width(44.dp))
            Column(Modifier.weight(1f)) {
                Text(if (entry.isMe) "$name (vos)" else name, color = Color.White, fontWeight = FontWeight.Bold)
                // The readable label is preferred over the raw status, and a pair with both null
                // is dropped. For example, paymentStatus "approved" with no labels and no payout
                // gives just "approved".
                Text(
                    listOfNotNull(entry.paymentLabel ?: entry.paymentStatus, entry.payoutLabel ?: entry.payoutStatus)
                        .joinToString(" · "),
                    color = FenreNorColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${entry.kills} kills", color = Color.White, style = MaterialTheme.typography.bodySmall)
                Text(formatMoney(entry.earnings), color = FenreNorColors.success, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun ResultUploadCard(registration: Registration, uploadState: SaveUiState, onUpload: (Uri) -> Unit) {
    // Keyed on registration.id, so a different registration starts with no image selected.
    var selected by remember(registration.id) { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and keeps the earlier selection.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) selected = uri
    }
    // The picker is limited to images through ImageOnly.
    val pick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    val uploading = uploadState is SaveUiState.Loading
    ArenaCard(elevated = true, cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp)) {
            Text("TU CAPTURA DE RESULTADOS", color = FenreNorColors.purpleAccent, fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            // While an upload is in progress, the preview's retry and clear actions are disabled.
            selected?.let { uri ->
                SelectedImagePreview(uri, onRetry = pick, onClear = { selected = null }, enabled = !uploading,
                    filledLabel = "Captura adjunta")
                Spacer(Modifier.height(10.dp))
            }
            // With no image, the button opens the picker. With an image, it uploads it, and
            // because onUpload returns Unit, which is non-null, pick is not reached.
            GradientAuthButton(
                text = if (selected == null) "Elegir captura" else "Subir captura",
                onClick = { selected?.let(onUpload) ?: pick() },
                loading = uploading,
            )
            // An upload error stays under the button until the upload state changes.
            if (uploadState is SaveUiState.Error) {
                Text(uploadState.message, color = FenreNorColors.danger, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
