package com.fenrenor.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenrenor.app.network.Player
import com.fenrenor.app.session.SessionManager
import com.google.gson.Gson
import org.junit.rules.ExternalResource
import stubs.backend.BackendServer

/** Starts the backend replacement (or puts it back to its seed) before the app is touched. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        server = BackendServer.start()
    }

    override fun after() {
        scenario?.close()
    }

    /** Stores the session a login of [email] would leave, as on a phone that was signed in. */
    fun signIn(email: String, password: String): Player {
        val reply = synchronized(server) { server.store.login(email, password) }
        val player = Gson().fromJson(reply.get("player"), Player::class.java)
        SessionManager(ApplicationProvider.getApplicationContext()).saveSession(reply.get("token").asString, player)
        return player
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Runs [block] on the backend's state under its lock, as an organizer's action would. */
    fun <T> admin(block: stubs.backend.BackendStore.() -> T): T = synchronized(server) { server.store.block() }
}

/** Waits until [text] is on screen (the app waits on a real local server). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring = substring).onFirstNode()
}

private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onFirstNode() = get(0)

/** Waits until [condition] holds, letting the app's main thread run meanwhile. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) = waitUntil(timeoutMs, condition)
