/*
 * Fetches the public settings and, when the notification sound's id and version differ from what
 * NotificationSoundStore reports as current, downloads the audio to a temporary file. It then
 * moves the file into the sounds directory under a name built from id and version, deletes the
 * other files there, records the new entry and refreshes the notification channel. syncAsync
 * launches each run on an IO scope under one shared mutex, so overlapping calls run one after
 * another. Errors from a run are logged, not passed back to the caller.
 */
package com.fenrenor.app.notification

import android.content.Context
import android.net.Uri
import android.util.Log

import com.fenrenor.app.network.ApiClient

import java.io.File
import java.io.IOException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Request

/**
 * Descarga y cachea el sonido de notificación vigente. Solo descarga el audio cuando el servidor
 * informa un `settings.notifications.sound` distinto al guardado en caché; en otro caso
 * reutiliza el archivo local.
 */
object NotificationSoundSync {
    private const val TAG = "AK-SoundSync"
    /**
     * Upper limit of 12 MiB, checked against the declared length and again against the bytes
     * actually read.
     */
    private const val MAX_BYTES = 12L * 1024L * 1024L
    private const val MIN_BYTES = 1024L // por debajo de esto consideramos la descarga corrupta
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later syncs can
     * still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Programa la sincronización en segundo plano. Segura de llamar desde cualquier hilo. */
    fun syncAsync(context: Context) {
        // Only the application context is captured, so the coroutine does not keep a shorter-lived
        // context alive.
        val app = context.applicationContext
        scope.launch {
            mutex.withLock {
                runCatching { sync(app) }
                    .onFailure { Log.w(TAG, "No se pudo sincronizar el sonido: ${it.message}") }
            }
        }
    }

    private suspend fun sync(context: Context) {
        val response = ApiClient.apiService.getPublicSettings()
        val source = response.settings
            ?.notifications?.sound
            ?: return

        val id = source.id?.trim().orEmpty()
        if (id.isBlank()) return
        // A missing or blank version falls back to the id. For example, id "chime" with no version
        // gives version "chime" and a file named "sound-chime-chime.<ext>".
        val version = source.version?.trim().takeUnless { it.isNullOrEmpty() } ?: id

        // On a cache hit the channel is still ensured, so it exists even when nothing is
        // downloaded.
        if (NotificationSoundStore.isCurrent(context, id, version)) {
            FenreNorNotifications.ensureChannel(context)
            return
        }

        val absoluteUrl = resolveUrl(source.url)
        if (absoluteUrl.isBlank()) {
            Log.w(TAG, "El sonido '$id' no trae URL descargable")
            return
        }

        val dir = NotificationSoundStore.soundsDir(context)
        val extension = extensionFor(absoluteUrl, source.name)
        val target = File(dir, "sound-${safeToken(id)}-${safeToken(version)}.$extension")
        // A fixed temp name works here because the mutex lets only one sync write to it at a time.
        val temp = File(dir, "download.tmp")

        try {
            download(absoluteUrl, temp)
            if (temp.length() < MIN_BYTES) throw IOException("Archivo de audio vacío")

            // The old target is removed before the rename, and a copy is used if the rename fails.
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            // Elimina versiones antiguas para no acumular audios obsoletos.
            dir.listFiles()?.forEach { file -> if (file.name != target.name && file.name != temp.name) file.delete() }

            NotificationSoundStore.save(
                context = context,
                id = id,
                name = source.name?.trim().orEmpty().ifBlank { "FenreNor" },
                version = version,
                file = target
            )
            FenreNorNotifications.ensureChannel(context)
            Log.i(TAG, "Sonido actualizado: $id ($version)")
        } catch (error: Exception) {
            // The partial or undersized temp file is removed on any failure, then the error is
            // rethrown for syncAsync to log.
            temp.delete()
            throw error
        }
    }

    private fun download(url: String, target: File) {
        val request = Request.Builder().url(url).get().build()
        ApiClient.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} al descargar el audio")
            val body = response.body ?: throw IOException("Respuesta sin cuerpo")
            // contentLength is -1 when the size is unknown, so this only rejects an oversized
            // declared length; the loop counts real bytes.
            if (body.contentLength() > MAX_BYTES) throw IOException("El audio supera el límite de 12 MB")

            target.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(16 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        downloaded += read
                        if (downloaded > MAX_BYTES) throw IOException("El audio supera el límite de 12 MB")
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
    }

    /** Resuelve las rutas relativas contra la base del API, quitando el sufijo `/api/`. */
    private fun resolveUrl(raw: String?): String {
        val url = raw?.trim().orEmpty()
        if (url.isEmpty()) return ""
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        val host = ApiClient.BASE_URL.removeSuffix("/api/").removeSuffix("/api").trimEnd(*charArrayOf())
        return host + "/" + url.trimStart(*charArrayOf())
    }

    private fun extensionFor(url: String, name: String?): String {
        // The URL path is tried before the name, and the first suffix after the last dot found in
        // AUDIO_EXTENSIONS wins; otherwise "wav" is used.
        val path = runCatching { Uri.parse(url).path }.getOrNull()
        return listOfNotNull(path, name)
            .map { it.substringAfterLast('.', "").lowercase(Locale.ROOT) }
            .firstOrNull { it in AUDIO_EXTENSIONS }
            ?: "wav"
    }

    private val AUDIO_EXTENSIONS = setOf("", "", "", "", "", "", "", "", "", "")

    /**
     * Keeps only letters, digits, '-' and '_', at most 48 characters; for example, "Bell v2.0"
     * becomes "Bellv20".
     */
    private fun safeToken(value: String): String =
        value.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(48).ifBlank { "" }

    private val mutex = Mutex()
}
