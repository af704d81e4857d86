package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in (stubs/) for Firebase's messaging service. Delivering a message is calling
 * [onMessageReceived], as the platform does when a push arrives; a new token goes to [onNewToken].
 */
abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
