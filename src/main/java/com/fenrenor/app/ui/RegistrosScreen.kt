/*
 * Shows the user's tournament registrations as a scrolling list of cards, each enriched with its
 * tournament when the tournament list has loaded. The screen reads two state flows from the
 * dashboard view model and matches registrations to tournaments by id. It switches between a
 * spinner, an error with retry, an empty message and the card list based only on the registrations
 * state. Each card derives a payment chip and an optional results-upload button from the
 * registration's payment and result statuses and the tournament's phase. Taps are routed to the
 * three navigation callbacks by tournament id.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenrenor.app.network.Registration
import com.fenrenor.app.network.Tournament

@Composable
fun RegistrosScreen(
    dashboard: DashboardViewModel,
    /** Al tocar la tarjeta de un registro. */
    onOpenDetails: (tournamentId: Int) -> Unit,
    /** Al tocar el estado de pago de un registro pendiente de pago. */
    onOpenPayment: (tournamentId: Int) -> Unit,
    /** Torneo settling + pago aprobado + resultados sin subir → upload. */
    onOpenResults: (tournamentId: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, so updates pause when
    // the screen is in the background.
    val registrationsState by dashboard.registrations.collectAsStateWithLifecycle()
    val tournamentsState by dashboard.tournaments.collectAsStateWithLifecycle()
    // Any state other than Ready yields an empty list; it is only read inside the Ready branch,
    // where it equals the loaded data.
    val registrations = (registrationsState as? LoadState.Ready)?.data.orEmpty()
    // Rebuilt only when the tournaments state changes; while tournaments are loading or failed the
    // map is empty and cards fall back to registration data, and with duplicate ids the last
    // tournament wins.
    val byId = remember(tournamentsState) {
        ((tournamentsState as? LoadState.Ready)?.data.orEmpty()).associateBy { it.id }
    }

    Box(modifier = modifier.fillMaxSize().background(arenaDashboardBackground)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            StyledScreenHeader(title = "MIS REGISTROS")
            Spacer(Modifier.height(14.dp))

            // Only the registrations state picks the branch, so a tournaments error never shows
            // here and merely leaves cards without tournament details.
            when (val state = registrationsState) {
                is LoadState.Loading -> Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = FenreNorColors.purpleBright)
                }

                is LoadState.Error -> Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(state.message, color = FenreNorColors.danger)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Reintentar",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.08f))
                            .clickable { dashboard.loadRegistrations() }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                        color = FenreNorColors.purpleAccent,
                        fontWeight = FontWeight.Bold,
                    )
                }

                is LoadState.Ready -> {
                    // A successful load with no registrations shows the hint instead of an empty
                    // column.
                    if (registrations.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Todavía no estás inscripto en ningún torneo.\n" +
                                    "Inscribite desde Inicio o Torneos.",
                                modifier = Modifier.padding(horizontal = 24.dp),
                                color = FenreNorColors.textSecondary,
                            )
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Cards are composed eagerly in list order inside the scrolling
                            // column, not lazily, so every card exists at once.
                            registrations.forEach { registration ->
                                val tournament = byId[registration.tournamentId]
                                // The tournament may be null when it is missing from the map; the
                                // card then hides fees and the upload button.
                                RegistrationCard(
                                    registration = registration,
                                    tournament = tournament,
                                    onClick = { onOpenDetails(registration.tournamentId) },
                                    onPayClick = { onOpenPayment(registration.tournamentId) },
                                    onOpenResults = { onOpenResults(registration.tournamentId) },
                                )
                            }
                        }
                    }
                }
            }

            // Placed inside the scrolling column, after the list, so it scrolls with the content.
            BottomBarScrollSpacer()
        }
    }
}

@Composable
private fun RegistrationCard(
    registration: Registration,
    tournament: Tournament?,
    onClick: () -> Unit,
    onPayClick: () -> Unit,
    onOpenResults: () -> Unit,
) {
    // The helper maps the raw payment status to a display text and color pair.
    val (label, labelColor) = paymentStatusLabel(registration.paymentStatus)
    // The match is exact and case-sensitive: anything other than "approved", including null,
    // counts as unpaid and makes the chip open payment.
    val needsPayment = registration.paymentStatus != "approved"
    // The comparison ignores case, so "SETTLING" also matches; with no tournament the receiver is
    // null and the result is false.
    val inSettling = tournament?.phase.equals("settling", ignoreCase = true)
    // Pago aprobado, torneo en settling y resultados todavía sin enviar.
    val showUpload = !needsPayment && inSettling &&
        registration.resultStatus != "submitted" && registration.resultStatus != "reviewed"
    // Tapping anywhere on the card opens details, except on the payment chip when it is clickable.
    ArenaCard(Modifier.fillMaxWidth(), onClick, true, 16.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // Falls back from the tournament name to the registration's own name, then to
                    // an id label, e.g. id 42 gives "Torneo #42".
                    Text(
                        text = tournament?.name
                            ?: registration.tournamentName
                            ?: "Torneo #${registration.tournamentId}",
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Fee and prize are only known from the matched tournament, so this line is
                    // skipped without it.
                    if (tournament != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "Entrada ${formatMoney(tournament.entryFee)} · Premio ${prizeMoney(tournament)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = FenreNorColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = FenreNorColors.textSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            // The chip's own clickable handles its taps, so an unpaid chip opens payment rather
            // than the card's details.
            StatusChip(
                text = label,
                color = labelColor,
                modifier = if (needsPayment) Modifier.clickable { onPayClick() } else Modifier,
            )
            // Example: status "approved", phase "Settling", result null shows the button; result
            // "submitted" or "reviewed", or status "pending", hides it.
            if (showUpload) {
                Spacer(Modifier.height(12.dp))
                GradientAuthButton(
                    text = "Subir captura de resultados",
                    onClick = onOpenResults,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
            }
        }
    }
}
