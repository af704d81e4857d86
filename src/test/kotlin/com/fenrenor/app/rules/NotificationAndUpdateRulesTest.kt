/*
 * Checks two Android-side helpers under Robolectric. FenreNorNotifications builds a channel id
 * from the sound's name and version. It also suppresses a repeat of the same alert within 20 s,
 * timed by a value in its shared preferences. ApkUpdater decides whether an offered APK is newer
 * than the installed app and drops a pending download that is no longer newer. Its decisions are
 * observed through the stub's request log and the files and preferences it keeps.
 */
package com.fenrenor.app.rules

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fenrenor.app.BackendRule
import com.fenrenor.app.network.ApkInfo
import com.fenrenor.app.notification.FenreNorNotifications
import com.fenrenor.app.notification.ResolvedNotificationSound
import com.fenrenor.app.update.ApkUpdater
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FenreNorNotifications' channels and 20 s dedupe, and ApkUpdater's version rules. */
@RunWith(RobolectricTestRunner::class)
class NotificationAndUpdateRulesTest {
    @get:Rule
    val backend = BackendRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Counts posted notifications through Robolectric's shadow of the NotificationManager.
     */
    private fun shown() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size

    @Test
    fun channelIdsFollowTheSoundAndRepeatedAlertsAreShownOnce() {
        val uri = Uri.parse("content://x/y")
        // Name and version are lowercased with every character other than letters and digits
        // removed; a blank part becomes x, and the name is cut to 16 characters.
        assertEquals("fenrenor_alerts_alertaarena_v12", FenreNorNotifications.channelIdFor(ResolvedNotificationSound("Alerta Arena!", "n", "V1.2", uri)))
        assertEquals("fenrenor_alerts_x_x", FenreNorNotifications.channelIdFor(ResolvedNotificationSound(" ", "n", "", uri)))
        assertEquals("fenrenor_alerts_abcdefghijklmnop_1", FenreNorNotifications.channelIdFor(ResolvedNotificationSound("abcdefghijklmnopqrstuvwxyz", "n", "1", uri)))

        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        FenreNorNotifications.show(context, "Pago aprobado", "Ya estás adentro", notificationId = 1)
        // Same title and text inside the window: the second alert is suppressed.
        FenreNorNotifications.show(context, "Pago aprobado", "Ya estás adentro", notificationId = 2)
        assertEquals(1, shown())
        FenreNorNotifications.show(context, "Pago aprobado", "Otro torneo", notificationId = 3)
        // New text is shown, and force shows its repeat anyway, which makes three in all.
        FenreNorNotifications.show(context, "Pago aprobado", "Otro torneo", notificationId = 4, force = true)
        assertEquals(3, shown())
        // Past the 20 s window the same alert is shown again.
        context.getSharedPreferences("fenrenor_notifications", Context.MODE_PRIVATE).edit()
            .putLong("last_alert_at", System.currentTimeMillis() - 20_001).commit()
        FenreNorNotifications.show(context, "Pago aprobado", "Otro torneo", notificationId = 5)
        assertEquals(4, shown())
        // The channel of the current sound exists, and only that one of its kind.
        val channels = context.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertTrue(channels.contains(FenreNorNotifications.currentChannelId(context)))
        assertEquals(1, channels.count { it.startsWith("fenrenor_alerts_") })
    }

    private fun downloads() = backend.server.requests.count { it == "GET /media/fenrenor-1.13-test.apk" }

    /**
     * Returns whether ensureUpdate began downloading the APK, judged by the stub's request count
     * after 400 ms.
     */
    private fun offer(version: String, code: String?): Boolean {
        val before = downloads()
        ApkUpdater.ensureUpdate(context, ApkInfo(url = "/media/fenrenor-1.13-test.apk", version = version, versionCode = code))
        Thread.sleep(400)
        return downloads() > before
    }

    @Test
    fun aNewerVersionIsDecidedByItsCodeElseByItsNameNumbers() {
        // Installed: versionCode 13, versionName 1.12-test.
        assertFalse(offer("9.9", "12"))
        // The version code decides when present: 12 is older than 13 despite the name 9.9, and 14
        // is newer despite the name 1.0.
        assertTrue(offer("1.0", "14"))
        // Without a code the names' numbers are compared and the -test suffix is left out: 1.12.1
        // is newer, 1.12 is equal and 1.11.9 is older.
        assertTrue(offer("1.12.1", null))
        assertFalse(offer("1.12", null))
        assertFalse(offer("1.11.9", null))
    }

    @Test
    fun aPendingUpdateThatIsNoLongerNewerIsDropped() {
        val prefs = context.getSharedPreferences("fenrenor_update", Context.MODE_PRIVATE)
        val apk = File(File(context.filesDir, "updates").apply { mkdirs() }, "fenrenor-1.13-test.apk").apply { writeText("apk") }
        // A ready APK with code 14 is newer than the installed 13, so the file and its preferences
        // are kept.
        prefs.edit().putString("ready_version", "1.13-test").putLong("ready_code", 14).commit()
        ApkUpdater.ensureUpdate(context, ApkInfo(url = "/media/x.apk", version = "1.12-test", versionCode = "13"))
        assertTrue(apk.exists())
        assertTrue(prefs.contains("ready_version"))

        // Installed meanwhile: what was pending is now the installed version.
        prefs.edit().putLong("ready_code", 13).commit()
        ApkUpdater.ensureUpdate(context, ApkInfo(url = "/media/x.apk", version = "1.12-test", versionCode = "13"))
        // With ready_code equal to the installed 13, the file and the ready_ preferences are
        // removed.
        assertFalse(apk.exists())
        assertFalse(prefs.contains("ready_version"))
    }
}
