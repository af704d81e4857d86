/*
 * Forgotten-password request body; it carries only the account email.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ForgotPasswordRequest(
    @SerializedName("email") val email: String,
)
