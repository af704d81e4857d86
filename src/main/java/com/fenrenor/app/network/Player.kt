package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Gson builds a Player through the no-argument constructor and a key
 * missing from the response keeps its default: guideSeen true reads a missing flag as the guide
 * already seen, and the other fields stay null (id 0).
 */
data class Player(
    @SerializedName("id")                val id: Int = 0,
    @SerializedName("username")          val username: String? = null,
    @SerializedName("email")             val email: String? = null,
    @SerializedName("avatar_url")        val avatarUrl: String? = null,
    @SerializedName("freefire_id")       val freefireId: String? = null,
    @SerializedName("freefire_real_name") val freefireRealName: String? = null,
    @SerializedName("phone")             val phone: String? = null,
    @SerializedName("created_at")        val createdAt: String? = null,
    @SerializedName("cbu")               val cbu: String? = null,
    @SerializedName("alias")             val alias: String? = null,
    @SerializedName("bank_name")         val bankName: String? = null,
    @SerializedName("bank_holder")       val bankHolder: String? = null,
    @SerializedName("cuit")              val cuit: String? = null,
    @SerializedName("guide_seen")        val guideSeen: Boolean = true
)
