/*
 * Builds the home tab from the dashboard view model's flows: a header with the unread badge and
 * profile button, a horizontal strip of announcement images, a card for the soonest future
 * tournament with a live countdown, and one card per unfinished tournament. HomeScreen chooses the
 * list and the next tournament. NextTournamentCard runs its own one-second clock and turns the
 * time left into text and an animated ring fraction. HomeTournamentCard asks the view model, card
 * by card, whether the user is enrolled or has a registration, and from that shows nothing, a
 * payment chip or an enroll button.
 */
package com.fenrenor.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.fenrenor.app.network.RealtimeClient
import com.fenrenor.app.network.Tournament
import kotlinx.coroutines.delay

/**
 * One day in milliseconds (86,400,000). The ring fraction is time left divided by this, so the
 * ring stays full while a day or more remains.
 */
private const val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * Inicio: avisos y perfil arriba, los anuncios con imagen, el próximo torneo con su cronómetro y
 * los torneos vigentes.
 */
@Composable
fun HomeScreen(
    dashboard: DashboardViewModel,
    onOpenProfile: () -> Unit,
    onOpenNotifications: () -> Unit,
    onTournamentUniversal: (Tournament) -> Unit,
    onOpenTournamentDetail: (Tournament) -> Unit,
    onOpenPayment: (Tournament) -> Unit,
) {
    // These collect only while the lifecycle is at least STARTED, so nothing updates while the
    // screen is stopped.
    val tournamentsState by dashboard.tournaments.collectAsStateWithLifecycle()
    val announcementsState by dashboard.announcements.collectAsStateWithLifecycle()
    val unread by dashboard.unread.collectAsStateWithLifecycle()
    // Read so the cards follow the registrations as they change.
    dashboard.registrations.collectAsStateWithLifecycle().value
    // Empty unless tournaments are Ready, so the loading and error branches below never read it;
    // finished tournaments are dropped before both the next-tournament pick and the list.
    val upcoming = (tournamentsState as? LoadState.Ready)?.data.orEmpty().filterNot { it.isFinishedTournament() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(arenaDashboardBackground)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { StyledScreenHeader("FENRENOR") }
            IconButton(onClick = onOpenNotifications) {
                // The badge shows only when the count is positive. A zero or negative count shows
                // the bell alone.
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                    Icon(Icons.Filled.Notifications, contentDescription = "Avisos", tint = Color.White)
                }
            }
            IconButton(onClick = onOpenProfile) {
                Icon(Icons.Filled.AccountCircle, contentDescription = "Perfil", tint = Color.White)
            }
        }

        val announcements = (announcementsState as? LoadState.Ready)?.data.orEmpty()
        if (announcements.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each image's composition tied to its announcement when the
                // list reorders or changes.
                items(announcements, key = { it.id }) { announcement ->
                    AsyncImage(
                        model = announcement.imageUrl,
                        contentDescription = "Anuncio",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.width(300.dp).height(150.dp).clip(RoundedCornerShape(16.dp))
                            .background(FenreNorColors.surfaceCard),
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        when (val state = tournamentsState) {
            is LoadState.Loading -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FenreNorColors.purpleBright)
            }
            is LoadState.Error -> Text(state.message, color = FenreNorColors.danger)
            is LoadState.Ready -> if (upcoming.isEmpty()) {
                Text("Todavía no hay torneos publicados", color = FenreNorColors.textSecondary)
            } else {
                // Read once per composition, not as state, so the choice of next tournament is
                // made again only when HomeScreen recomposes for some other reason; the card's
                // countdown ticks on its own.
                val now = RealtimeClient.nowOnServer()
                // Tournaments with no usable start time count as 0 and are excluded, and so is any
                // that has already started. Example: starts at now+5 min and now+2 h give the +5
                // min one. If none lies in the future, no card or spacer is shown.
                upcoming.filter { (startMs(it) ?: 0L) > now }.minByOrNull { startMs(it) ?: Long.MAX_VALUE }?.let { next ->
                    NextTournamentCard(next, onOpenTournamentDetail)
                    Spacer(Modifier.height(18.dp))
                }
                Text("TORNEOS VIGENTES", color = FenreNorColors.purpleAccent, fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(8.dp))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A plain forEach inside the scrolling Column composes every card at once, not
                    // lazily.
                    upcoming.forEach { tournament ->
                        HomeTournamentCard(
                            tournament = tournament,
                            dashboard = dashboard,
                            onOpen = { onOpenTournamentDetail(tournament) },
                            onEnroll = { onTournamentUniversal(tournament) },
                            onPay = { onOpenPayment(tournament) },
                        )
                    }
                }
            }
        }
        BottomBarScrollSpacer()
    }
}

/**
 * Uses the numeric start when present and falls back to parsing startTime; returns null when both
 * are missing or unparsable.
 */
private fun startMs(tournament: Tournament): Long? =
    tournament.startsAtMs ?: DashboardDates.parse(tournament.startTime)?.time

/** Torneo que empieza antes, con el cronómetro hasta su inicio. */
@Composable
private fun NextTournamentCard(tournament: Tournament, onOpen: (Tournament) -> Unit) {
    // Card-local clock, so only this card recomposes each second rather than the whole screen.
    var now by remember { mutableLongStateOf(RealtimeClient.nowOnServer()) }
    // Keyed on the id, so the loop restarts when a different tournament becomes next. It is
    // cancelled when the card leaves composition, which is what ends the infinite loop.
    LaunchedEffect(tournament.id) {
        while (true) {
            delay(1_000)
            now = RealtimeClient.nowOnServer()
        }
    }
    // A missing start time yields 0, and a start in the past is clamped to 0, so the countdown
    // reads 00:00:00 rather than going negative.
    val remaining = ((startMs(tournament) ?: now) - now).coerceAtLeast(0L)
    // Fraction of one day left, clamped to 0..1 and animated between ticks. Example: 6 hours left
    // gives 21,600,000 / 86,400,000 = 0.25, a quarter ring.
    val progress = animateFloatAsState((remaining.toFloat() / DAY_MS).coerceIn(0f, 1f), label = "countdown")
    val strokePx = with(LocalDensity.current) { 5.dp.toPx() }
    ArenaCard(onClick = { onOpen(tournament) }) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(84.dp).drawBehind(CountdownRingDrawer(0xFFA855F7, strokePx, true, progress)),
                contentAlignment = Alignment.Center,
            ) {
                Text(countdownText(remaining), color = Color.White, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("PRÓXIMO TORNEO", color = FenreNorColors.purpleAccent, style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold)
                Text(tournament.name, color = Color.White, fontWeight = FontWeight.ExtraBold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(tournamentDateTimeLong(tournament.startTime), color = FenreNorColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall)
                Text("Por kill: ${formatMoney(tournament.killReward)} · Entrada: ${formatMoney(tournament.entryFee)}",
                    color = FenreNorColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

private fun countdownText(remainingMs: Long): String {
    // Integer division drops milliseconds, so 999 ms left already shows 00:00:00.
    val seconds = remainingMs / 1000
    val days = seconds / 86_400
    // Hours wrap at 24 because whole days are shown separately. Example: 90,061,000 ms is 90,061
    // s, which gives days 1, hours 25 % 24 = 1, minutes 1,501 % 60 = 1 and seconds 1, so the text
    // is "1d 01:01:01".
    val clock = "%02d:%02d:%02d".format((seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60)
    return if (days > 0) "${days}d $clock" else clock
}

@Composable
private fun HomeTournamentCard(
    tournament: Tournament,
    dashboard: DashboardViewModel,
    onOpen: () -> Unit,
    onEnroll: () -> Unit,
    onPay: () -> Unit,
) {
    // Looked up on every recomposition of the card; HomeScreen's read of registrations is what
    // triggers those recompositions.
    val enrolled = dashboard.isEnrolled(tournament.id)
    val registration = dashboard.registrationFor(tournament.id)
    // The phase label and its colour depend on enrollment as well as on the tournament itself.
    val (phaseText, phaseColor) = tournamentPhaseLabel(tournament, enrolled)
    ArenaCard(onClick = onOpen, elevated = false, cornerRadius = 16.dp) {
        Column(Modifier.padding(14.dp)) {
            Text(tournament.name, color = Color.White, fontWeight = FontWeight.ExtraBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Text(tournamentDateTimeLong(tournament.startTime), color = FenreNorColors.textSecondary,
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    StatusChip(phaseText, phaseColor)
                    Spacer(Modifier.height(6.dp))
                    Text("Premio: ${prizeMoney(tournament)} · Entrada: ${formatMoney(tournament.entryFee)}",
                        color = FenreNorColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                when {
                    enrolled -> Unit
                    registration != null -> {
                        val (payText, payColor) = paymentStatusLabel(registration.paymentStatus)
                        // A proof under review has nothing to do; any other state opens the payment.
                        StatusChip(payText, payColor, Modifier.padding(start = 8.dp)
                            .clickable(enabled = registration.paymentStatus != "submitted", onClick = onPay))
                    }
                    isRegistrationOpen(tournament) -> GradientAuthButton(
                        text = "INSCRIBIRSE",
                        onClick = onEnroll,
                        modifier = Modifier.width(140.dp),
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }
        }
    }
}

/**
 * Anillo del cronómetro del próximo torneo: [color] ARGB, [strokePx] de grosor, [showTrack] dibuja
 * la pista completa y [progress] la parte del último día que falta (0 a 1).
 */
internal fun drawCountdownRing(color: Long, strokePx: Float, showTrack: Boolean, progress: State<Float>, scope: DrawScope) {
    // Insetting by half the stroke on each side keeps the whole stroke inside the box; otherwise
    // it would be clipped at the edges.
    with(scope) {
        val topLeft = Offset(strokePx / 2, strokePx / 2)
        val arcSize = Size(size.width - strokePx, size.height - strokePx)
        if (showTrack) {
            // The faint full circle shows the empty part of the ring behind the progress arc.
            drawArc(Color.White.copy(alpha = 0.12f), 0f, 360f, false, topLeft, arcSize, style = Stroke(strokePx))
        }
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise in proportion to progress.
        // Example: progress 0.25 sweeps 90 degrees, from the top to the 3 o'clock position.
        drawArc(
            Color(color), -90f, 360f * progress.value, false, topLeft, arcSize,
            style = Stroke(strokePx, cap = StrokeCap.Round),
        )
    }
}
