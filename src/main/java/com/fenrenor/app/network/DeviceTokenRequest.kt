package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/** Push token of this device and its platform ("android"). */
data class DeviceTokenRequest(
    @SerializedName("token") val token: String,
    @SerializedName("platform") val platform: String,
)
