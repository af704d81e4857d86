/*
 * Gson request body that carries a required freefireId and an optional save flag, which stays null
 * unless the caller sets it.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ValidateFreeFireRequest(
    @SerializedName("freefire_id")
    val freefireId: String,
    
    @SerializedName("save")
    val save: Boolean? = null,
)
