/*
 * Gson request body for a profile update; each property is sent under the snake_case JSON key in
 * its @SerializedName, so renaming a Kotlin property does not change the wire name.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so callers can pass named arguments for only the
 * fields they set.
 */
data class UpdateProfileRequest(
    @SerializedName("username")
    val username: String? = null,
    
    @SerializedName("email")
    val email: String? = null,
    
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
    
    @SerializedName("freefire_id")
    val freefireId: String? = null,
    
    @SerializedName("freefire_real_name")
    val freefireRealName: String? = null,
    
    @SerializedName("phone")
    val phone: String? = null,
    
    @SerializedName("cbu")
    val cbu: String? = null,
    
    @SerializedName("alias")
    val alias: String? = null,
    
    @SerializedName("bank_name")
    val bankName: String? = null,
    
    @SerializedName("bank_holder")
    val bankHolder: String? = null,
    
    @SerializedName("cuit")
    val cuit: String? = null,
)
