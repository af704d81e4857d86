/*
 * Gson model for one announcement that accepts several JSON key spellings for its id and image
 * URL.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class Announcement(
    @SerializedName(value = "id", alternate = ["announcement_id"])
    val id: Int,
    @SerializedName(value = "imageUrl", alternate = ["image_url", "image", "url"])
    val imageUrl: String?
)
