package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/** How players reach the organizer; every field is optional. */
data class ContactData(
    @SerializedName("email") val email: String? = null,
    @SerializedName("whatsapp") val whatsapp: String? = null,
)
