package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/** Datos del APK publicado. */
data class ApkInfo(
    @SerializedName("url") val url: String? = null,
    @SerializedName("file") val file: String? = null,
    @SerializedName("version") val version: String? = null,
    @SerializedName("version_code") val versionCode: String? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("force_update") val forceUpdate: Boolean? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
)
