/*
 * Envelope around the settings object; settings is null when the key is absent.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class PublicSettingsResponse(
    @SerializedName("settings") val settings: PublicSettings? = null,
)
