/*
 * Holds a password-reset reply: an ok flag plus optional message or error text.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ResetPasswordResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("error") val error: String?
)
