/*
 * Routes each push by its data keys: a settings_changed marker only triggers
 * NotificationSoundSync, apk_update goes to ApkUpdater.download, and anything else syncs too, then
 * picks a title, body and id for FenreNorNotifications.show. Token refreshes go to PushClient with
 * whether SessionManager holds a non-blank token.
 */
package com.fenrenor.app.notification

import com.fenrenor.app.network.PushClient
import com.fenrenor.app.session.SessionManager
import com.fenrenor.app.update.ApkUpdater
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recibe mensajes y tokens FCM.
 *
 * - **data type/action=settings_changed** → solo sincroniza el tono.
 * - **data type=apk_update** → descarga la actualizacion indicada.
 * - Resto → sincroniza el tono y muestra el aviso con [FenreNorNotifications.show].
 */
class FenreNorMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val authenticated = !SessionManager(this).token.value.isNullOrBlank()
        PushClient.syncDeviceToken(authenticated)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data

        if (data["type"] == "settings_changed" || data["action"] == "settings_changed") {
            NotificationSoundSync.syncAsync(this)
            return
        }
        if (data["type"] == "apk_update") {
            // Missing fields are passed as "" or 0L instead of skipping the call.
            ApkUpdater.download(
                context = this,
                version = data["version"] ?: "",
                url = data["url"] ?: "",
                versionCode = data["version_code"]?.toLongOrNull() ?: 0L,
            )
            return
        }

        NotificationSoundSync.syncAsync(this)

        // With no title anywhere it falls back to "FenreNor", so the check below only returns when
        // a blank title was sent and the body is blank or absent.
        val title = message.notification?.title ?: data["title"] ?: "FenreNor"
        val body = message.notification?.body ?: data["body"] ?: ""
        if (title.isBlank() && body.isBlank()) {
            return
        }

        // "42" gives 42; "abc" fails to parse and falls through to the message id hash, then to
        // the clock.
        val notificationId =
            data["notification_id"]?.toIntOrNull()
                ?: message.messageId?.hashCode()
                ?: System.currentTimeMillis().toInt()

        FenreNorNotifications.show(this, title, body, data, notificationId)
    }
}
