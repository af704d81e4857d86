/*
 * Password change body, sent as current_password and new_password JSON fields.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    @SerializedName("new_password") val newPassword: String,
)
