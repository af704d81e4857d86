/*
 * Notification list with unread count; absent keys leave an empty list and zero.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class NotificationsResponse(
    @SerializedName("notifications") val notifications: List<AppNotification> = emptyList(),
    @SerializedName("unread")        val unread: Int = 0,
)
