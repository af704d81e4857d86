package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Reply of login, register and Google sign-in. A session exists only when ok is true and token is
 * non-blank; otherwise error carries the backend's message.
 */
data class AuthResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("token") val token: String? = null,
    @SerializedName("player") val player: Player? = null,
    @SerializedName("error") val error: String? = null,
)
