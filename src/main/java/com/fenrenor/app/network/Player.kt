package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Only id is required; guideSeen defaults to true, so a missing flag is read as the guide already
 * seen. Bank fields default to null so a response without them still maps.
 */
data class Player(
    @SerializedName("id")                val id: Int,
    @SerializedName("username")          val username: String?,
    @SerializedName("email")             val email: String?,
    @SerializedName("avatar_url")        val avatarUrl: String?,
    @SerializedName("freefire_id")       val freefireId: String?,
    @SerializedName("freefire_real_name") val freefireRealName: String?,
    @SerializedName("phone")             val phone: String?,
    @SerializedName("created_at")        val createdAt: String?,
    @SerializedName("cbu")               val cbu: String? = null,
    @SerializedName("alias")             val alias: String? = null,
    @SerializedName("bank_name")         val bankName: String? = null,
    @SerializedName("bank_holder")       val bankHolder: String? = null,
    @SerializedName("cuit")              val cuit: String? = null,
    @SerializedName("guide_seen")        val guideSeen: Boolean = true
)
