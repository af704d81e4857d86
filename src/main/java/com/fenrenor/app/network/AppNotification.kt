/*
 * Gson model for one player notification; every field except id and title defaults to null.
 */
package com.fenrenor.app.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * data stays an untyped JsonElement, so callers read its contents themselves.
 */
data class AppNotification(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("body") val body: String? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("read") val read: Boolean? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("data") val data: JsonElement? = null
)
