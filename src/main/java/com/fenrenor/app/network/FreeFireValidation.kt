package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Result of looking a Free Fire ID up in the game. verified is true when the game itself answered;
 * source names where the answer came from ("local" means it was not checked against the game).
 */
data class FreeFireValidation(
    @SerializedName("valid") val valid: Boolean? = null,
    @SerializedName("verified") val verified: Boolean? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("real_name") val realName: String? = null,
    @SerializedName("uid") val uid: String? = null,
    @SerializedName("source") val source: String? = null,
    @SerializedName("reason") val reason: String? = null,
)
