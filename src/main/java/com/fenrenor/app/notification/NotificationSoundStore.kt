/*
 * Keeps the custom alert tone as a file in the notification_sounds directory, with its id, name,
 * version and file name in SharedPreferences. resolve turns that state into a content URI served
 * by NotificationSoundProvider, or into the bundled raw tone when no usable file is recorded. save
 * records only metadata, so the file must already be in soundsDir under that name for currentFile
 * to find it.
 */
package com.fenrenor.app.notification

import android.content.Context
import android.net.Uri
import com.fenrenor.app.R
import java.io.File

/** Guarda el audio de alerta personalizado y sus datos. */
object NotificationSoundStore {
    private const val PREFS = "fenrenor_notification_sound"
    private const val KEY_ID = "sound_id"
    private const val KEY_NAME = "sound_name"
    private const val KEY_VERSION = "sound_version"
    private const val KEY_FILE = "sound_file"
    const val AUTHORITY_SUFFIX = ".notificationsounds"

    /**
     * mkdirs runs on every call, so callers always get a directory that exists.
     */
    fun soundsDir(context: Context): File =
        File(context.applicationContext.filesDir, "notification_sounds").apply { mkdirs() }

    fun currentFile(context: Context): File? {
        val name = prefs(context).getString(KEY_FILE, null) ?: return null
        // A missing or zero-length file counts as no custom sound.
        return File(soundsDir(context), name).takeIf { it.isFile && it.length() > 0L }
    }

    /**
     * The path is the bare file name, which NotificationSoundProvider reads back as the last
     * segment.
     */
    fun providerUri(context: Context, fileName: String): Uri =
        Uri.parse("content://${context.packageName}$AUTHORITY_SUFFIX/$fileName")

    fun resolve(context: Context): ResolvedNotificationSound {
        val prefs = prefs(context)
        val file = currentFile(context)
        // A valid file with missing metadata falls back to "custom", "FenreNor" and "local". The
        // id and version feed the channel id in FenreNorNotifications.
        return if (file != null) {
            ResolvedNotificationSound(
                id = prefs.getString(KEY_ID, null) ?: "custom",
                name = prefs.getString(KEY_NAME, null) ?: "FenreNor",
                version = prefs.getString(KEY_VERSION, null) ?: "local",
                uri = providerUri(context, file.name),
            )
        } else {
            ResolvedNotificationSound(
                id = "bundled",
                name = "FenreNor",
                version = "bundled-1",
                uri = Uri.parse("android.resource://${context.packageName}/${R.raw.fenrenor_alert}"),
            )
        }
    }

    fun save(
        context: Context,
        id: String,
        name: String,
        version: String,
        file: File,
    ) {
        prefs(context).edit()
            .putString(KEY_ID, id)
            .putString(KEY_NAME, name)
            .putString(KEY_VERSION, version)
            .putString(KEY_FILE, file.name)
            .apply()
    }

    fun isCurrent(context: Context, id: String, version: String): Boolean {
        val prefs = prefs(context)
        return prefs.getString(KEY_ID, null) == id &&
            prefs.getString(KEY_VERSION, null) == version &&
            currentFile(context) != null
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        // Deletes every file in the directory, not only the recorded one.
        soundsDir(context).listFiles()?.forEach { it.delete() }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
