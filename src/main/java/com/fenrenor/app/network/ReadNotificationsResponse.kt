/*
 * Server reply with the remaining unread notification count, zero by default.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ReadNotificationsResponse(
    @SerializedName("unread") val unread: Int = 0
)
