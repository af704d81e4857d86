/*
 * Serves the downloaded tone files read-only through content URIs, so the notification system can
 * open sounds kept in app-private storage. openFile and getType map a URI to a file with
 * resolveFile, which accepts only a plain file name that resolves inside
 * NotificationSoundStore.soundsDir. Every write operation throws, and query returns no cursor.
 */
package com.fenrenor.app.notification

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/** Expone los audios descargados como URI de solo lectura. */
class NotificationSoundProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", such as "rw", is refused.
        if (mode != "r") throw FileNotFoundException("Solo lectura")
        val file = resolveFile(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? {
        // An unresolvable URI still reports a generic audio type.
        val file = resolveFile(uri) ?: return "audio/*"
        return when (file.extension.lowercase(Locale.ROOT)) {
            "mp3" -> "audio/mpeg"
            "m4a", "mp4" -> "audio/mp4"
            "aac" -> "audio/aac"
            "wav" -> "audio/wav"
            "ogg", "oga" -> "audio/ogg"
            "flac" -> "audio/flac"
            "opus", "weba", "webm" -> "audio/webm"
            else -> "audio/*"
        }
    }

    private fun resolveFile(uri: Uri): File? {
        val ctx = context ?: return null
        // Only the last segment is used; earlier segments are ignored.
        val name = uri.lastPathSegment ?: return null
        // The pattern rejects slashes, but a name like ".." still passes, so the canonical path
        // test below also applies.
        if (!name.matches(SAFE_NAME)) return null
        val dir = NotificationSoundStore.soundsDir(ctx).canonicalFile
        val file = File(dir, name).canonicalFile
        // The trailing separator keeps a sibling such as "notification_sounds2" from passing the
        // prefix test.
        val dirPath = dir.path + File.separator
        return if (file.path.startsWith(dirPath) && file.isFile) file else null
    }

    override fun insert(uri: Uri, values: ContentValues?) =
        throw UnsupportedOperationException("Solo lectura")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        throw UnsupportedOperationException("Solo lectura")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ) = throw UnsupportedOperationException("Solo lectura")

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    private companion object {
        val SAFE_NAME = Regex("^[A-Za-z0-9._-]+$")
    }
}
