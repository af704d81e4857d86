/*
 * Carries sign-up fields that Gson maps to fixed JSON keys; only freefireId may be null.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * SerializedName pins each key, so renaming a property keeps the JSON unchanged.
 */
data class RegisterRequest(
  @SerializedName("username") val username: String,
  @SerializedName("email") val email: String,
  @SerializedName("password") val password: String,
  @SerializedName("freefire_id") val freefireId: String?
)
