package com.fenrenor.app.notification

import android.net.Uri

/** Sonido resuelto: URI del archivo más su firma de identidad. */
data class ResolvedNotificationSound(
    val id: String,
    val name: String,
    val version: String,
    val uri: Uri
) {
    val signature: String get() = "$id|$version|$uri"
}
