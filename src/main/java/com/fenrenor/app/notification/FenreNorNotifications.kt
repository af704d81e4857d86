/*
 * Posts high-importance alerts using the tone chosen in NotificationSoundStore. On Android O and
 * later, ensureChannel keeps a channel whose id encodes the sound id and version, plus the plain
 * base channel, and deletes other derived ones. show calls it first, checks the notification
 * permission, drops a repeat of the same title and body within 20 seconds, and posts with a launch
 * intent carrying the push data. Before O, sound and vibration go on the notification itself.
 */
package com.fenrenor.app.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fenrenor.app.MainActivity
import com.fenrenor.app.R
import java.util.Locale

/**
 * Notificaciones con sonido + vibracion.
 */
object FenreNorNotifications {
    const val BASE_CHANNEL_ID = "fenrenor_alerts"
    const val CHANNEL_ID = BASE_CHANNEL_ID
    private const val CHANNEL_NAME = "Avisos de FenreNor"
    private const val CHANNEL_DESCRIPTION =
        "Torneos, pagos, resultados y avisos importantes de FenreNor"
    private const val PREFS_NAME = "fenrenor_notifications"
    private const val KEY_LAST_ALERT = "last_alert_fingerprint"
    private const val KEY_LAST_ALERT_AT = "last_alert_at"
    private const val DEDUPE_MS = 20_000L
    /**
     * Starts at once, then vibrates 500 ms, pauses 200 ms and vibrates 500 ms.
     */
    private val VIBRATION_PATTERN = longArrayOf(0, 500, 200, 500)

    val SMALL_ICON = R.drawable.ic_notification

    /** Sonido activo según preferencias del usuario. */
    fun alertSoundUri(context: Context): Uri = NotificationSoundStore.resolve(context).uri

    /**
     * ID de canal que depende del archivo de audio, para que Android no reutilice
     * un canal viejo cuando el tono cambia.
     */
    fun channelIdFor(sound: ResolvedNotificationSound): String =
        "${BASE_CHANNEL_ID}_${sanitizeChannelPart(sound.id)}_${sanitizeChannelPart(sound.version)}"
            .take(90)

    fun currentChannelId(context: Context): String =
        channelIdFor(NotificationSoundStore.resolve(context))

    /**
     * Keeps only lowercase ASCII letters and digits, up to 16 of them, so "Tono-Nuevo 2!" becomes
     * "tononuevo2" and null or all-symbol input becomes "x". For the bundled sound the full
     * channel id is "fenrenor_alerts_bundled_bundled1".
     */
    private fun sanitizeChannelPart(value: String?): String =
        (value ?: "").lowercase(Locale.US)
            .filter { it in 'a'..'z' || it in '0'..'9' }
            .take(16)
            .ifBlank { "x" }

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val resolved = NotificationSoundStore.resolve(context)
        val soundUri = resolvePlayableUri(context, resolved)
        val channelId = channelIdFor(resolved)

        // A channel keeps its sound once created, so only a missing id is created here.
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(buildChannel(context, channelId, soundUri))
        }
        // The base id does not start with "fenrenor_alerts_", so the cleanup below never removes
        // it.
        if (manager.getNotificationChannel(BASE_CHANNEL_ID) == null) {
            manager.createNotificationChannel(buildChannel(context, BASE_CHANNEL_ID, soundUri))
        }

        // Removes channels left over from earlier tones, leaving only the current sound's derived
        // channel.
        manager.notificationChannels
            .filter { it.id.startsWith("${BASE_CHANNEL_ID}_") && it.id != channelId }
            .forEach { manager.deleteNotificationChannel(it.id) }
    }

    /**
     * URI reproducible solo si Android puede abrir el archivo; si no, el tono incluido.
     */
    private fun resolvePlayableUri(context: Context, resolved: ResolvedNotificationSound): Uri {
        val bundled =
            Uri.parse("android.resource://${context.packageName}/${R.raw.fenrenor_alert}")
        val playable =
            runCatching {
                // getRingtone yields null when the URI cannot be used, and runCatching maps any
                // exception to null as well. The ringtone is only probed and stopped, never
                // played.
                val ringtone = RingtoneManager.getRingtone(context, resolved.uri)
                if (ringtone != null) {
                    ringtone.stop()
                    resolved.uri
                } else {
                    null
                }
            }.getOrNull()

        if (playable != null) return playable

        Log.w(
            "FenreNorNotifications",
            "No se pudo abrir el audio '${resolved.id}' (${resolved.uri}); se usa el tono incluido",
        )
        return bundled
    }

    private fun buildChannel(
        context: Context,
        channelId: String,
        soundUri: Uri,
    ): NotificationChannel {
        val audioAttributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

        return NotificationChannel(
            channelId,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = CHANNEL_DESCRIPTION
            enableVibration(true)
            vibrationPattern = VIBRATION_PATTERN
            enableLights(true)
            lightColor = 0xFFA855F7.toInt()
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setShowBadge(true)
            setSound(soundUri, audioAttributes)
        }
    }

    fun show(
        context: Context,
        title: String,
        body: String,
        data: Map<String, String> = emptyMap(),
        notificationId: Int = System.currentTimeMillis().toInt(),
        /** Omite la deduplicación de avisos repetidos. */
        force: Boolean = false,
    ) {
        // This runs before the permission check, so channels are created and cleaned up even when
        // posting is denied.
        ensureChannel(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            // Returning here records no fingerprint, so a later call made with permission is not
            // treated as a duplicate.
            if (!granted) return
        }

        // The fingerprint joins title and body, so the same text under a different notificationId
        // is still suppressed unless force is set.
        if (!force && isRecentDuplicate(context, fingerprint = "$title|$body")) return

        val launchIntent =
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a
                // new one. NEW_TASK lets this start from a service context.
                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                data.forEach { (key, value) -> putExtra(key, value) }
            }

        // Using notificationId as the request code gives each notification its own PendingIntent.
        // With a reused id, FLAG_UPDATE_CURRENT replaces the earlier extras.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // currentChannelId resolves the sound again, matching the channel ensureChannel just made
        // while the preferences stay unchanged.
        val builder =
            NotificationCompat.Builder(context, currentChannelId(context))
                .setSmallIcon(SMALL_ICON)
                .setColor(0xFFA855F7.toInt())
                .setContentTitle(title.ifBlank { "FenreNor" })
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)

        // Before O there are no channels, so these values apply. On O and later the channel's
        // sound and vibration are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder
                .setSound(alertSoundUri(context))
                .setVibrate(VIBRATION_PATTERN)
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build())
    }

    private fun isRecentDuplicate(context: Context, fingerprint: String): Boolean {
        val prefs =
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getString(KEY_LAST_ALERT, null)
        val lastAt = prefs.getLong(KEY_LAST_ALERT_AT, 0L)
        // Example: the same text at 0 s and again at 12 s is suppressed the second time, and at 25
        // s it shows. A suppressed call does not refresh the stored time, so the window counts
        // from the last alert that was let through.
        if (last == fingerprint && now - lastAt < DEDUPE_MS) {
            return true
        }
        prefs.edit()
            .putString(KEY_LAST_ALERT, fingerprint)
            .putLong(KEY_LAST_ALERT_AT, now)
            .apply()
        return false
    }
}
