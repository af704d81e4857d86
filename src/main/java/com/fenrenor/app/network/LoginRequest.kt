/*
 * Email and password login body, serialized by Gson under those names.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
)
