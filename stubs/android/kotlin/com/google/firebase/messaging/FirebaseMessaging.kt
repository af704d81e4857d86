package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Stand-in (stubs/) for Firebase Cloud Messaging's client, whose servers can't be reached here:
 * it hands out this install's device token, as the real client does once registered.
 */
class FirebaseMessaging private constructor() {

    /** The device token; one per process, like a fresh install. */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val deviceToken = "stub-fcm-${UUID.randomUUID()}"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
