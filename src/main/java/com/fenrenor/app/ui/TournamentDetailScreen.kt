/*
 * Shows the detail page of one tournament, picked by id from the dashboard's tournament list, and
 * keeps it fresh. A lifecycle observer launches refreshNow on each ON_START, and pull-to-refresh
 * launches tournamentDetailPullRefresh, which is given the same refreshing flag that the indicator
 * reads. TournamentDetailContent combines the tournament with the player's registration to show
 * the phase chip, the money and spots card, the room card once a room id exists, the rules and at
 * most one action button. refreshNow is the code that sets the refreshing flag on and off around
 * the refresh call.
 */
package com.fenrenor.app.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.fenrenor.app.network.Tournament
import kotlinx.coroutines.launch

/** Recarga torneos e inscripciones mostrando el indicador mientras dura. */
internal suspend fun refreshNow(dashboard: DashboardViewModel, refreshing: MutableState<Boolean>) {
    // The flag is set before the suspend call, so the pull indicator appears for the whole
    // refresh.
    refreshing.value = true
    try {
        dashboard.refreshTournamentDetailNow()
    } finally {
        // finally clears the flag even when the refresh throws or its coroutine is cancelled;
        // without it the indicator could stay on.
        refreshing.value = false
    }
}

/**
 * Ficha de un torneo: entrada, premio, premio por kill, inicio, cupos, reglas y la sala cuando se
 * publica. Se recarga al volver a la pantalla y al tirar hacia abajo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TournamentDetailScreen(
    dashboard: DashboardViewModel,
    tournamentId: Int,
    onBack: () -> Unit,
    onEnroll: (Tournament) -> Unit,
    onOpenResults: (Int) -> Unit,
) {
    val tournamentsState by dashboard.tournaments.collectAsStateWithLifecycle()
    // Reading .value subscribes this composable to registrations, so a registration change re-runs
    // it and the registrationFor and isEnrolled calls below are evaluated again.
    dashboard.registrations.collectAsStateWithLifecycle().value
    // The result is null while loading, on error, or when a Ready list lacks this id.
    val tournament = (tournamentsState as? LoadState.Ready)?.data?.firstOrNull { it.id == tournamentId }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // The keys re-register the observer when the lifecycle owner or the tournament id changes.
    // Adding an observer to an already started lifecycle delivers ON_START right away, so the
    // first composition refreshes as well.
    DisposableEffect(lifecycleOwner, tournamentId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) scope.launch(block = tournamentDetailRefresh(dashboard, refreshing))
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The DisposableEffect block must return a DisposableEffectResult; this value is what runs
        // when a key changes or the screen leaves composition.
        StartStopObserverDisposable(lifecycleOwner, observer)
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch(block = tournamentDetailPullRefresh(dashboard, refreshing)) },
        modifier = Modifier.fillMaxSize().background(arenaDashboardBackground),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            BackHeader("DETALLE DEL TORNEO", onBack)
            // A Ready list without this tournament also lands here and shows the spinner, because
            // only an Error state shows text.
            if (tournament == null) {
                Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                    if (tournamentsState is LoadState.Error) {
                        // The explicit cast is needed because a delegated property cannot be
                        // smart-cast after the is check.
                        Text((tournamentsState as LoadState.Error).message, color = FenreNorColors.danger)
                    } else {
                        CircularProgressIndicator(color = FenreNorColors.purpleBright)
                    }
                }
            } else {
                TournamentDetailContent(dashboard, tournament, onEnroll, onOpenResults)
            }
            BottomBarScrollSpacer()
        }
    }
}

@Composable
private fun TournamentDetailContent(
    dashboard: DashboardViewModel,
    tournament: Tournament,
    onEnroll: (Tournament) -> Unit,
    onOpenResults: (Int) -> Unit,
) {
    // The registration drives the room credentials and the action button, and enrolled drives the
    // phase chip and hides the button.
    val registration = dashboard.registrationFor(tournament.id)
    val enrolled = dashboard.isEnrolled(tournament.id)
    val (phaseText, phaseColor) = tournamentPhaseLabel(tournament, enrolled)
    tournament.bannerUrl?.takeIf { it.isNotBlank() }?.let { url ->
        AsyncImage(
            model = url,
            contentDescription = tournament.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(16.dp)),
        )
        Spacer(Modifier.height(12.dp))
    }
    Text(tournament.name, color = Color.White, fontWeight = FontWeight.ExtraBold,
        style = MaterialTheme.typography.headlineSmall.glowTextStyle())
    Spacer(Modifier.height(8.dp))
    StatusChip(phaseText, phaseColor)
    Spacer(Modifier.height(14.dp))
    ArenaCard(elevated = false, cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp)) {
            DetailRow("Inicio", tournamentDateTimeLong(tournament.startTime))
            // Any fee of zero or less is shown as "Gratis" instead of an amount.
            DetailRow("Entrada", if (tournament.entryFee > 0) formatMoney(tournament.entryFee) else "Gratis")
            DetailRow("Premio", prizeMoney(tournament))
            DetailRow("Por kill", formatMoney(tournament.killReward))
            // A missing registered count is treated as 0.
            val registered = tournament.registered ?: 0
            // The backend's spotsLeft is used when present; otherwise it is maxPlayers minus
            // registered, floored at 0. For example, max 48 and registered 50 with no spotsLeft
            // gives "50/48 · 0 libres".
            DetailRow("Cupos", "$registered/${tournament.maxPlayers} · " +
                "${tournament.spotsLeft ?: (tournament.maxPlayers - registered).coerceAtLeast(0)} libres")
        }
    }
    // A non-blank room id on the registration wins over the tournament's, and a blank value counts
    // as absent. The room card appears only when one of them is non-blank.
    val roomId = registration?.roomId?.takeIf { it.isNotBlank() } ?: tournament.roomId?.takeIf { it.isNotBlank() }
    if (roomId != null) {
        Spacer(Modifier.height(12.dp))
        ArenaCard(elevated = true, cornerRadius = 16.dp, borderColor = FenreNorColors.success) {
            Column(Modifier.padding(16.dp)) {
                Text("SALA PUBLICADA", color = FenreNorColors.success, fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium)
                DetailRow("ID de sala", roomId)
                (registration?.roomPassword?.takeIf { it.isNotBlank() } ?: tournament.roomPassword)
                    ?.takeIf { it.isNotBlank() }?.let { DetailRow("Contraseña", it) }
            }
        }
    }
    tournament.rules?.takeIf { it.isNotBlank() }?.let { rules ->
        Spacer(Modifier.height(12.dp))
        Text("REGLAS", color = FenreNorColors.purpleAccent, fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        Text(rules, color = FenreNorColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(16.dp))
    // The order of the branches matters. A finished tournament shows results even to enrolled
    // players, and being enrolled hides every other button.
    when {
        tournament.isFinishedTournament() -> GradientAuthButton(text = "Ver resultados", onClick = { onOpenResults(tournament.id) })
        enrolled -> Unit
        // Any payment status other than "submitted", such as "rejected" or null, offers to
        // complete payment, while a "submitted" one shows no button.
        registration != null && registration.paymentStatus != "submitted" ->
            GradientAuthButton(text = "Completar pago", onClick = { onEnroll(tournament) })
        // With no registration, the enroll button appears only while isRegistrationOpen is true;
        // otherwise there is no button.
        registration == null && isRegistrationOpen(tournament) ->
            GradientAuthButton(text = "INSCRIBIRSE", onClick = { onEnroll(tournament) })
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    // The label has weight 1f, so it takes the free width and pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = FenreNorColors.textSecondary, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium)
        Text(value, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}
