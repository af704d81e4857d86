package com.google.firebase.messaging

/**
 * Stand-in (stubs/) for a received push: its data payload, the optional notification part and the
 * message id.
 */
class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val messageId: String? = null,
) {
    class Notification(val title: String?, val body: String?)
}
