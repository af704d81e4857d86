/*
 * Body listing notification ids to mark as read; ids defaults to null.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ReadNotificationsRequest(
    @SerializedName("ids") val ids: List<Int>? = null
)
