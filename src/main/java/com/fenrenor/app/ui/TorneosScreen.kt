/*
 * Renders the tournament list tab. It collects the dashboard's tournament load state and splits
 * the loaded tournaments into a finished tab and a not-finished tab. It then narrows them by a
 * case-insensitive name search and shows a spinner, an error with retry, an empty message, or one
 * card per tournament. TorneosScreen keeps the search text and the tab choice in rememberSaveable
 * state, so both survive recreation, and every change recomposes the filtering. Each card asks the
 * view model for that tournament's registration and enrollment and picks one right-hand action: an
 * enrolled chip, the phase chip when registration is closed, a payment-status chip for an
 * unconfirmed registration, or an enroll button. Taps go up through onOpenDetails and
 * onEnrollClick; only retry calls the view model directly.
 */
package com.fenrenor.app.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.fenrenor.app.network.Registration
import com.fenrenor.app.network.Tournament

/**
 * Takes the view model rather than plain data so each card can look up registration and enrollment
 * by tournament id and the error view can trigger a reload; navigation is left entirely to the two
 * callbacks.
 */
@Composable
fun TorneosScreen(
    dashboard: DashboardViewModel,
    onEnrollClick: (Tournament) -> Unit,
    onOpenDetails: (Tournament) -> Unit,
    modifier: Modifier = Modifier
) {
    // Lifecycle-aware collection pauses while the screen is below STARTED; each new emission
    // recomposes and reruns the tab and search filtering below.
    val state by dashboard.tournaments.collectAsStateWithLifecycle()
    // An empty or blank query disables name filtering entirely, so the initial value shows the
    // whole tab.
    var search by rememberSaveable { mutableStateOf("") }
    // Filtro por estado: "open" = en curso y próximos (default), "finished" = finalizados.
    var statusFilter by rememberSaveable { mutableStateOf("open") }
    // Any value other than "finished" counts as the open tab; the two chips are the only writers
    // and set exactly "open" or "finished".
    val finishedFilter = statusFilter == "finished"

    // While Loading or Error this yields an empty list, so the filtering below is still safe to
    // compute; its result is only read in the Ready branch.
    val tournaments = (state as? LoadState.Ready)?.data.orEmpty()
    // Both tabs use the same predicate, one with filter and one with filterNot, so every loaded
    // tournament lands in exactly one tab.
    val shownByTab = if (finishedFilter) {
        tournaments.filter { it.isFinishedTournament() }
    } else {
        tournaments.filterNot { it.isFinishedTournament() }
    }
    // Search runs after the tab split. For example, query "copa" matches both "Copa Verano" and
    // "COPA norte" because of ignoreCase, while a query of only spaces matches everything because
    // isBlank short-circuits.
    val filtered = shownByTab.filter {
        search.isBlank() || it.name.contains(search, ignoreCase = true)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(arenaDashboardBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifiers placed after verticalScroll apply to the scrolled content, so the status bar
        // inset and side padding scroll together with the cards. All cards are composed eagerly by
        // forEach inside this scrolling Column rather than in a lazy list.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(12.dp))
            StyledScreenHeader("TORNEOS")
            Spacer(modifier = Modifier.height(14.dp))

            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Buscar torneo...", color = FenreNorColors.textSecondary) },
                leadingIcon = {
                    androidx.compose.material3.Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        tint = FenreNorColors.purpleAccent
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = FenreNorColors.fieldContainer,
                    unfocusedContainerColor = FenreNorColors.fieldContainer,
                    cursorColor = FenreNorColors.purpleBright,
                    focusedBorderColor = FenreNorColors.purpleBright,
                    unfocusedBorderColor = FenreNorColors.purpleBright.copy(alpha = 0.35f)
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The row has only two fixed items; being a LazyRow, it can scroll sideways when the
            // labels do not fit on a narrow screen.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Switching tabs does not clear the search query, so the query keeps narrowing
                // whichever tab is selected.
                item {
                    FilterChipSelectable(
                        label = "Próximos torneos",
                        selected = !finishedFilter
                    ) { statusFilter = "open" }
                }
                item {
                    FilterChipSelectable(
                        label = "Torneos finalizados",
                        selected = finishedFilter
                    ) { statusFilter = "finished" }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Binding the state to a local lets the Error branch smart-cast and read message.
            when (val current = state) {
                is LoadState.Loading -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        androidx.compose.material3.CircularProgressIndicator(
                            color = FenreNorColors.purpleBright
                        )
                    }
                }
                is LoadState.Error -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(current.message, color = FenreNorColors.danger)
                        Spacer(modifier = Modifier.height(10.dp))
                        // Retry only calls loadTournaments. Any resulting Loading or Ready state
                        // reaches this screen through the collected flow, not through a return
                        // value.
                        Text(
                            text = "Reintentar",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.08f))
                                .clickable { dashboard.loadTournaments() }
                                .padding(horizontal = 24.dp, vertical = 10.dp),
                            color = FenreNorColors.purpleAccent,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                is LoadState.Ready -> {
                    // An empty result here can mean no tournaments at all, none in the selected
                    // tab, or none matching the query; EmptyTournamentsState chooses its message
                    // from these flags.
                    if (filtered.isEmpty()) {
                        EmptyTournamentsState(
                            hasQuery = search.isNotBlank(),
                            finishedFilter = finishedFilter
                        )
                    } else {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // registrationFor and isEnrolled are called during composition, once
                            // each per shown tournament on every recomposition.
                            filtered.forEach { tournament ->
                                val registration = dashboard.registrationFor(tournament.id)
                                val enrolled = dashboard.isEnrolled(tournament.id)
                                TournamentListCard(
                                    tournament = tournament,
                                    enrolled = enrolled,
                                    registration = registration?.takeIf { !isConfirmedRegistration(it) },
                                    onOpenDetails = { onOpenDetails(tournament) },
                                    onEnroll = { onEnrollClick(tournament) }
                                )
                            }
                        }
                    }
                }
            }

            BottomBarScrollSpacer()
        }
    }
}

/**
 * Selection here is purely visual, and the caller owns the state. Clipping comes before background
 * and clickable so both the fill and the touch ripple follow the pill shape. Padding after
 * clickable makes the padded area tappable. RoundedCornerShape(50) means 50 percent corners,
 * giving a full pill.
 */
@Composable
internal fun FilterChipSelectable(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        text = label,
        modifier = Modifier
            .clip(shape)
            .background(
                if (selected) FenreNorColors.purpleDeep else Color.White.copy(alpha = 0.07f)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else FenreNorColors.textSecondary,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
private fun TournamentListCard(
    tournament: Tournament,
    enrolled: Boolean,
    registration: Registration? = null,
    onOpenDetails: () -> Unit,
    onEnroll: () -> Unit
) {
    // The phase label takes enrollment into account, so the same tournament can show a different
    // phase text for an enrolled user.
    val (phaseText, phaseColor) = tournamentPhaseLabel(tournament, enrolled)
    val open = isRegistrationOpen(tournament)
    // A null registered count is treated as zero. For example, maxPlayers 32 with 30 registered
    // gives 2. The result goes negative if registered exceeds maxPlayers, and any value of zero or
    // below shows the no-slots text.
    val slotsLeft = tournament.maxPlayers - (tournament.registered ?: 0)
    ArenaCard(Modifier, onOpenDetails, true, 16.dp) {
        Column {
            // A null or blank banner URL skips the image completely, so no empty 150 dp area is
            // left above the text.
            tournament.bannerUrl?.takeIf { it.isNotBlank() }?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = tournament.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentScale = ContentScale.Crop
                )
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Text(tournament.name, color = Color.White, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(modifier = Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Icon(
                        Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        tint = FenreNorColors.purpleAccent,
                        modifier = Modifier.size(15.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(tournamentDateTimeLong(tournament.startTime), color = FenreNorColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusChip(phaseText, phaseColor)
                    // The remaining-slots text appears only while registration is open.
                    if (open) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (slotsLeft > 0) "$slotsLeft disponibles" else "Sin cupos disponibles",
                            color = FenreNorColors.textSecondary,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted Column takes all the width the right-hand action does not use,
                    // which lets long prize or fee texts wrap instead of pushing the action off
                    // screen.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Premio: ${prizeMoney(tournament)}",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "Entrada: ${formatMoney(tournament.entryFee)}",
                            color = FenreNorColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    when {
                        // Branch order decides the action. Enrollment wins first. Then closed
                        // registration hides both the payment status and the button. Then an
                        // unconfirmed registration shows its payment state, and only otherwise
                        // does the enroll button appear. For example, a closed tournament with an
                        // unconfirmed registration shows the phase chip, not the payment chip.
                        enrolled -> StatusChip("Inscripto", FenreNorColors.success)
                        // With registration closed, this repeats the phase chip already shown in
                        // the status row above.
                        !open -> StatusChip(phaseText, phaseColor)
                        registration != null -> {
                            val (payText, payColor) = paymentStatusLabel(registration.paymentStatus)
                            StatusChip(payText, payColor)
                        }
                        else -> {
                            // The fixed 150 dp width keeps the button the same size on every card
                            // while the weighted Column absorbs width changes.
                            GradientAuthButton(
                                text = "INSCRIBIRSE",
                                onClick = onEnroll,
                                modifier = Modifier.width(150.dp),
                                shape = RoundedCornerShape(12.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmptyTournamentsState(hasQuery: Boolean, finishedFilter: Boolean = false) {
    // hasQuery is checked first, so a search with no matches in the finished tab shows the search
    // message rather than the finished-tab message.
    val message = when {
        hasQuery -> "No hay torneos que coincidan con tu búsqueda"
        finishedFilter -> "Todavía no hay torneos finalizados"
        else -> "Todavía no hay torneos publicados"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        androidx.compose.material3.Icon(
            Icons.Filled.EmojiEvents,
            contentDescription = null,
            tint = FenreNorColors.purpleNeon,
            modifier = Modifier.size(46.dp)
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = message,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium.glowTextStyle(),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.ExtraBold,
            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic
        )
        // The extra reassurance line is hidden while a query is active, since the empty list is
        // then caused by the search and not by a lack of tournaments.
        if (!hasQuery) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Te avisaremos en cuanto se publiquen nuevos torneos. ¡Volvé pronto!",
                color = FenreNorColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
