package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/** ID token that Credential Manager handed out for the chosen Google account. */
data class GoogleAuthRequest(
    @SerializedName("id_token") val idToken: String,
)
