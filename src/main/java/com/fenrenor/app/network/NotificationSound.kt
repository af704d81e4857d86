/*
 * Gson-mapped notification sound record; every field defaults to null, so any key absent from the
 * JSON stays null.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class NotificationSound(
    @SerializedName("id")       val id: String? = null,
    @SerializedName("name")     val name: String? = null,
    @SerializedName("url")      val url: String? = null,
    @SerializedName("version")  val version: String? = null,
    @SerializedName("custom")   val custom: Boolean? = null,
)
