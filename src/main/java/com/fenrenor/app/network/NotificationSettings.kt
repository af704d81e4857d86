/*
 * Notification preferences read from JSON; sound stays null when the key is absent.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class NotificationSettings(
    @SerializedName("sound") val sound: NotificationSound? = null,
)
