/*
 * Shows the player's notification list from the dashboard view model. It collects the
 * notifications load state and the unread count, asks for a load when the screen enters
 * composition, and then draws a loading, error, empty or card list view. Each action goes back to
 * the view model by notification id: tapping a card calls markNotificationRead, the trash icon
 * calls dismissNotification, and the header button calls markNotificationsRead. The screen holds
 * no list of its own, so what it shows changes only when those view-model flows emit.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenrenor.app.network.AppNotification

/** Avisos: abrir uno lo marca leído, "Marcar todas" los lee todos y el tacho lo borra. */
@Composable
fun NotificationsScreen(
    viewModel: DashboardViewModel,
    onBack: () -> Unit,
) {
    // Both values are delegated State reads, so any emission of either flow recomposes the whole
    // screen.
    val state by viewModel.notifications.collectAsStateWithLifecycle()
    val unread by viewModel.unread.collectAsStateWithLifecycle()
    // The Unit key makes this load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadNotifications() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(arenaDashboardBackground)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        BackHeader("AVISOS", onBack) {
            // The button is disabled at zero unread, so "mark all" cannot be sent when nothing is
            // unread.
            TextButton(onClick = { viewModel.markNotificationsRead() }, enabled = unread > 0) {
                // The colour follows the same unread > 0 test as enabled, so a disabled button
                // also looks greyed out.
                Text("Marcar todas", color = if (unread > 0) FenreNorColors.purpleAccent else FenreNorColors.textSecondary)
            }
        }
        Text(
            if (unread > 0) "$unread sin leer" else "Todo leído",
            color = if (unread > 0) FenreNorColors.purpleBright else FenreNorColors.textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(12.dp))
        // The copy into current lets the Error and Ready branches smart-cast, which the delegated
        // state property cannot do.
        when (val current = state) {
            is LoadState.Loading -> Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FenreNorColors.purpleBright)
            }
            is LoadState.Error -> Text(current.message, color = FenreNorColors.danger)
            is LoadState.Ready -> if (current.data.isEmpty()) {
                Text("No tenés avisos.", color = FenreNorColors.textSecondary)
            } else {
                // Each card's lambdas capture its own notification.id, so opening or dismissing
                // one card only affects that notification.
                current.data.forEach { notification ->
                    NotificationCard(
                        notification = notification,
                        onOpen = { viewModel.markNotificationRead(notification.id) },
                        onDismiss = { viewModel.dismissNotification(notification.id) },
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
        ScreenScrollSpacer()
    }
}

@Composable
private fun NotificationCard(notification: AppNotification, onOpen: () -> Unit, onDismiss: () -> Unit) {
    // Anything other than an explicit true counts as unread. For example, read = null gives an
    // elevated card with a purple border and an extra-bold title.
    val unread = notification.read != true
    // The whole card is the tap target for onOpen, and that is how a notification gets marked
    // read.
    ArenaCard(
        onClick = onOpen,
        elevated = unread,
        cornerRadius = 14.dp,
        borderColor = if (unread) FenreNorColors.purpleBright else Color.White.copy(alpha = 0.08f),
    ) {
        Row(Modifier.padding(start = 14.dp, top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(notification.title, color = Color.White, fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Normal)
                // A null or blank body is skipped, so there is no empty line under the title.
                notification.body?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = FenreNorColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // tournamentDateTimeLong returns the raw createdAt text when it cannot parse it,
                // so an unparseable date still shows as written.
                notification.createdAt?.let { created ->
                    Text(tournamentDateTimeLong(created), color = FenreNorColors.textSecondary,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            // The trash icon is a separate tap target inside the card and calls onDismiss rather
            // than onOpen.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Delete, contentDescription = "Borrar aviso", tint = FenreNorColors.textSecondary)
            }
        }
    }
}
