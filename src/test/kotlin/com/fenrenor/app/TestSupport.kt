package com.fenrenor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.Player
import com.fenrenor.app.network.RealtimeClient
import com.fenrenor.app.session.SessionManager
import com.google.gson.Gson
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import stubs.backend.BackendServer
import stubs.backend.BackendStore

/** Starts the backend replacement (or puts it back to its seed) before the app is touched. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        // The host's framework Credential Manager has no Google account provider (Robolectric's never
        // answers): without it, Credential Manager uses the provider the manifest declares, the
        // Google account stand-in in stubs/android.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        server = BackendServer.start()
    }

    override fun after() {
        scenarios.forEach { it.close() }
    }

    /** Stores the session a login of [email] would leave, as on a phone that was signed in. */
    fun signIn(email: String, password: String): Player {
        val reply = admin { login(email, password) }
        val player = Gson().fromJson(reply.get("player"), Player::class.java)
        SessionManager(ApplicationProvider.getApplicationContext()).saveSession(reply.get("token").asString, player)
        return player
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Runs [block] on the backend's state under its lock, as an organizer's action would. */
    fun <T> admin(block: BackendStore.() -> T): T = synchronized(server) { server.store.block() }
}

/** A test that starts the app the way its users do, from MainActivity, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts signed in as the seeded player ArenaKing (Free Fire ID 123456789). */
    fun launchAsArenaKing(): ActivityScenario<MainActivity> {
        backend.signIn("arena.king@example.com", "Arena1234")
        return backend.launch().also { rule.waitForText("TORNEOS VIGENTES") }
    }

    /**
     * As [launchAsArenaKing], then waits until the realtime connection is up and every load that
     * the start and the connection's first message began has come back, so a backend change made
     * next reaches the app as an event and no late answer undoes it.
     */
    fun launchAsArenaKingOnline(): ActivityScenario<MainActivity> {
        val connected = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            RealtimeClient.events.first { it == "connection:ready" }
            connected.countDown()
        }
        // An earlier test's connection:ready may be under 400 ms old: this one's would be dropped as its repeat.
        Thread.sleep(400)
        return launchAsArenaKing().also {
            rule.waitFor { connected.count == 0L }
            rule.waitForNetwork()
        }
    }

    fun session() = SessionManager(context)

    /** Backend requests made so far, as "METHOD /path". */
    fun requests(): List<String> = backend.server.requests.toList()

    fun tournamentId(name: String): Int = backend.admin { tournaments.first { it.name == name }.id }

    fun arenaKingId(): Int = backend.admin { findByEmail("arena.king@example.com")!!.id }

    /** Answers the photo picker the screen opened with a small picture, as the user picking one. */
    fun pickImage(scenario: ActivityScenario<MainActivity>) {
        rule.waitForIdle()
        val file = File(context.cacheDir, "picked-${System.nanoTime()}.png").apply { writeBytes(PNG) }
        scenario.onActivity { activity ->
            // The notification permission request may come first in the queue.
            val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYPj/HwADAgH/2Tq0EQAAAABJRU5ErkJggg==",
        )
    }
}

/** Waits until [text] is on screen (the app waits on a real local server). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    try {
        waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        // What was on screen instead, for the report.
        runCatching { println(onAllNodes(isRoot())[0].printToString(Int.MAX_VALUE)) }
        throw e
    }
    return onAllNodesWithText(text, substring = substring)[0]
}

/**
 * Scrolls to the node and clicks it through its click action, as accessibility does: the bottom
 * bar floats over the end of each list, where a touch on the node could land on the bar.
 */
fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction =
    performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

/** Waits until [condition] holds, running the main thread meanwhile (tests without a screen). */
fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The main looper's clock moves with real time, so the app's delays run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** Waits until [condition] holds, running the app's main thread meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); condition() }

/** Waits until no call to the backend is running and the app has taken in every answer. */
fun ComposeTestRule.waitForNetwork() {
    waitFor { ApiClient.httpClient.dispatcher.runningCallsCount() == 0 }
    waitForIdle()
}
