/*
 * Password reset body: the email, the recovery code and the new password.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    @SerializedName("email") val email: String,
    @SerializedName("code") val code: String,
    @SerializedName("new_password") val newPassword: String,
)
