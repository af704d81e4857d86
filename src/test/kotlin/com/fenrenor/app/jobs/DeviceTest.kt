/*
 * Exercises what the app does beyond its screens: realtime events, Firebase push messages, the
 * downloaded notification sound and the APK update. Push handling is driven by calling
 * onMessageReceived on a FenreNorMessagingService built by Robolectric. The outcome is then read
 * from the shadowed NotificationManager and PackageInstaller, from shared preferences and files,
 * and from the ApkUpdater log tag. Backend traffic is checked by counting exact 'METHOD /path'
 * entries in the request log. The update tests share the 'fenrenor_update' preferences and the
 * 'updates' folder in filesDir, where a pending update is kept until it is installed.
 */
package com.fenrenor.app.jobs

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.fenrenor.app.AppTest
import com.fenrenor.app.MainActivity
import com.fenrenor.app.notification.FenreNorMessagingService
import com.fenrenor.app.notification.FenreNorNotifications
import com.fenrenor.app.notification.NotificationSoundStore
import com.fenrenor.app.notification.NotificationSoundSync
import com.fenrenor.app.update.ApkInstallReceiver
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import com.fenrenor.app.waitFor
import com.fenrenor.app.waitForText

/** Live updates, push, the notification sound and the app update. */
class DeviceTest : AppTest() {

    /**
     * A getter, so each access asks the current context.
     */
    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each call builds and creates a new service instance.
     */
    private fun service() = Robolectric.buildService(FenreNorMessagingService::class.java).create().get()

    @Test
    fun backendEventsReloadTheListsOnScreen() {
        // The online launch matters here: the changes below must arrive as realtime events, not
        // through a load that started earlier.
        launchAsArenaKingOnline()
        rule.waitForText("Duelo Nocturno", substring = true)
        // Changing the tournament's stage in the backend removes it from the list on screen, with
        // no action by the user.
        backend.admin { setTournamentStage(tournamentId("Duelo Nocturno"), "cancelled", "finished") }
        rule.waitFor { rule.onAllNodesWithText("Duelo Nocturno", substring = true).fetchSemanticsNodes().isEmpty() }
        backend.admin { notify(arenaKingId(), "Sala publicada", "ID 778812", "room", JsonObject()) }
        // A new notice for the player shows up as the count 1.
        rule.waitForText("1")
    }

    @Test
    fun pushRegistersTheDeviceShowsTheMessageAndItsTapOpensResults() {
        // Granting POST_NOTIFICATIONS first lets the service post its notification.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchAsArenaKing()
        rule.waitFor { backend.admin { deviceTokens.values.contains(arenaKingId()) } }
        // Only one device token exists, and it carries the 'stub-fcm-' prefix.
        assertTrue(backend.admin { deviceTokens.keys.single() }.startsWith("stub-fcm-"))

        val finished = tournamentId("Copa de Otoño")
        // The message carries only data fields; its type 'results' and its tournament_id decide
        // where the tap leads.
        service().onMessageReceived(RemoteMessage(
            mapOf("type" to "results", "tournament_id" to "$finished", "title" to "Resultados publicados", "body" to "Mirá la tabla final"),
            messageId = "m-1",
        ))
        val shown = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Resultados publicados", shadowOf(shown).contentTitle)
        // The notification must use the channel that currentChannelId returns.
        assertEquals(FenreNorNotifications.currentChannelId(context), shown.channelId)

        // savedIntent is the intent inside the notification's PendingIntent; launching
        // MainActivity with it must land on this player's results.
        val tap = shadowOf(shown.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            rule.waitForText("RESULTADOS")
            rule.waitForText("ArenaKing (vos)")
        }
    }

    @Test
    fun settingsChangedSyncsTheSoundAndApkUpdateDownloads() {
        backend.launch()
        // A settings_changed push makes the app fetch settings, which downloads the notification
        // sound and checks for an APK update.
        service().onMessageReceived(RemoteMessage(mapOf("type" to "settings_changed")))
        rule.waitFor { NotificationSoundStore.isCurrent(context, "alerta-arena", "1") }
        // The start's own download ends (the host's check refuses it) before the push asks again;
        // a download still under way would be reused.
        rule.waitFor { ShadowLog.getLogsForTag("ApkUpdater").any { it.msg.contains("no es válido") } }
        service().onMessageReceived(RemoteMessage(mapOf(
            "type" to "apk_update", "version" to "1.13-test", "version_code" to "14",
            "url" to "${backend.server.origin}/media/fenrenor-1.13-test.apk",
        )))
        // At least two downloads of the APK are expected: one at start and one asked for by the
        // push.
        rule.waitFor { requests().count { it == "GET /media/fenrenor-1.13-test.apk" } >= 2 }
    }

    @Test
    fun notificationSoundIsDownloadedOnceServedReadOnlyAndUsedForTheChannel() {
        // The host's media player decodes nothing; here it can open any sound, as a phone's would.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        NotificationSoundSync.syncAsync(context)
        rule.waitFor { NotificationSoundStore.isCurrent(context, "alerta-arena", "1") }
        // The sound is served through a content URI that the channel can point at.
        val uri = NotificationSoundStore.resolve(context).uri
        assertEquals("content", uri.scheme)
        val served = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val original = javaClass.classLoader!!.getResourceAsStream("media/alerta-arena.wav")!!.use { it.readBytes() }
        // The served bytes must match the test resource byte for byte.
        assertArrayEquals(original, served)
        // Opening the URI for writing fails with FileNotFoundException, so the sound can only be
        // read.
        assertTrue(runCatching { context.contentResolver.openOutputStream(uri) }.exceptionOrNull() is FileNotFoundException)
        // The sync saves the sound first and makes its channel just after.
        rule.waitFor { notificationManager.getNotificationChannel(FenreNorNotifications.currentChannelId(context)) != null }
        assertEquals(uri, notificationManager.getNotificationChannel(FenreNorNotifications.currentChannelId(context)).sound)

        // A second sync fetches the settings again, but the sound is already current, so it is not
        // downloaded again.
        NotificationSoundSync.syncAsync(context)
        // The pause gives any second download request time to show up in the request log before
        // the counts are checked.
        Thread.sleep(500)
        rule.waitFor { requests().count { it == "GET /api/settings" } == 2 }
        assertEquals(1, requests().count { it == "GET /media/alerta-arena.wav" })
    }

    @Test
    fun newerApkIsDownloadedCheckedAndDroppedWhenInvalid() {
        backend.launch()
        // settings.apk names 1.13-test (code 14) over the installed 1.12-test (code 13).
        rule.waitFor { requests().contains("GET /media/fenrenor-1.13-test.apk") }
        // The archive served is no complete package: the host's check refuses it, and it is dropped.
        rule.waitFor { ShadowLog.getLogsForTag("ApkUpdater").any { it.msg.contains("no es válido") } }
        // The refused archive is deleted, leaving the updates folder empty, and no ready version
        // is recorded.
        assertTrue(File(context.filesDir, "updates").listFiles().orEmpty().isEmpty())
        assertFalse(context.getSharedPreferences("fenrenor_update", Context.MODE_PRIVATE).contains("ready_version"))
    }

    @Test
    fun pendingUpdateIsCommittedToTheInstallerAndItsAnswerClearsIt() {
        // With the backend's version code at 13, the same as the installed one, the start
        // downloads nothing, so the only installer session is the pending one.
        backend.admin { settings.getAsJsonObject("apk").addProperty("version_code", "13") }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // The file in the updates folder plus the ready_version and ready_code preferences make up
        // a pending update; commit writes them before launch.
        val apk = File(File(context.filesDir, "updates").apply { mkdirs() }, "fenrenor-1.13-test.apk").apply { writeBytes(ByteArray(64) { 1 }) }
        context.getSharedPreferences("fenrenor_update", Context.MODE_PRIVATE).edit()
            .putString("ready_version", "1.13-test").putLong("ready_code", 14).commit()

        backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        // Shown again, the app hands the pending update to the system installer.
        val session = context.packageManager.packageInstaller.allSessions.single()
        // The installer's answer reaches ApkInstallReceiver; a finished install drops the update.
        PendingIntent.getBroadcast(context, session.sessionId, Intent(context, ApkInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // Running the main looper delivers the broadcast to the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(apk.exists())
        assertFalse(context.getSharedPreferences("fenrenor_update", Context.MODE_PRIVATE).contains("ready_version"))
    }

    @Test
    fun installerAskingForConfirmationOpensIt() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION together with the installer's confirm intent makes the
        // receiver start that intent as an activity.
        ApkInstallReceiver().onReceive(context, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(context as Application).nextStartedActivity.action)
    }
}
