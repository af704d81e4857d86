package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * ok decides the outcome; error is the backend's reason when it is false.
 */
data class ChangePasswordResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("error") val error: String? = null,
)
