package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * The app shows its own generic text whatever this says, so no answer reveals which emails exist.
 */
data class ForgotPasswordResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
)
