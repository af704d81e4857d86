/*
 * Exercises the network layer directly, without UI. One test checks which ApiClient error answers
 * from the backend stub are forwarded to SessionGuard.expired. The other checks how RealtimeClient
 * turns the stub's WebSocket frames into named events, drops repeats and malformed frames, and
 * keeps a server clock offset. Both tests collect a flow on an IO scope and poll the collected
 * list. The singletons keep their state across tests, so each test first waits out or resets the
 * previous one's state.
 */
package com.fenrenor.app.rules

import com.fenrenor.app.BackendRule
import com.fenrenor.app.await
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ChangePasswordRequest
import com.fenrenor.app.network.LoginRequest
import com.fenrenor.app.network.RealtimeClient
import com.fenrenor.app.network.SessionGuard
import java.util.Collections
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's session check and RealtimeClient's events, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class BackendClientTest {
    @get:Rule
    val backend = BackendRule()

    private val scope = CoroutineScope(Dispatchers.IO)

    @Test
    fun onlyTokenAndSuspensionAnswersExpireTheSession() {
        // Synchronized because the collector appends from an IO thread while the test thread reads
        // the size and items.
        val reasons = Collections.synchronizedList(mutableListOf<String>())
        // UNDISPATCHED runs the coroutine at once, up to the first suspension inside collect, so
        // the subscription is in place before any call below can expire the session.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { SessionGuard.expired.collect { reasons += it.reason } }
        val token = backend.admin { login("arena.king@example.com", "Arena1234") }.get("token").asString
        // The guard lets one expiry through every 2 s; leave room after any earlier test.
        Thread.sleep(2_100)
        runBlocking {
            // A 401 without Authorization (a failed login) leaves the session alone.
            ApiClient.setTokenProvider { null }
            // runCatching keeps the failed call's exception from ending the test; only whether the
            // call raised an expiry matters.
            runCatching { ApiClient.apiService.login(LoginRequest("arena.king@example.com", "Mala1234")) }
            // So does a 401 that is not about the token.
            ApiClient.setTokenProvider { token }
            runCatching { ApiClient.apiService.changePassword(ChangePasswordRequest("Mala1234", "Nueva1234")) }
            // Gives a wrongly forwarded expiry time to reach the collector before the list is
            // checked to be empty.
            Thread.sleep(200)
            assertTrue(reasons.isEmpty())

            // An unknown token gets a 401 about the token itself, so exactly one expiry, carrying
            // the server's reason, arrives.
            ApiClient.setTokenProvider { "no-such-token" }
            ApiClient.apiService.getMyProfileRaw()
            await { reasons.size == 1 }
            assertTrue(reasons[0].contains("Token invalido"))

            // Waits out the guard's 2 s window again; without it the suspension's expiry would be
            // held back and reasons would stay at one.
            Thread.sleep(2_100)
            ApiClient.setTokenProvider { token }
            backend.admin { findByEmail("arena.king@example.com")!!.suspended = true }
            ApiClient.apiService.getMyRegistrationsRaw()
            await { reasons.size == 2 }
            assertTrue(reasons[1].contains("Cuenta suspendida"))
        }
        scope.cancel()
    }

    @Test
    fun realtimeEventsAreNamedDedupedAndSyncTheClock() {
        val events = Collections.synchronizedList(mutableListOf<String>())
        scope.launch(start = CoroutineStart.UNDISPATCHED) { RealtimeClient.events.collect { events += it } }
        RealtimeClient.disconnect()
        // An earlier test's connection:ready may be under 400 ms old: this one's would be dropped as its repeat.
        Thread.sleep(400)
        RealtimeClient.connect { null }
        try {
            await { events.contains("connection:ready") }
            // Read from the expected list: a name comes from event, else from name (ahead of
            // data.type), else from data.action; a blank type falls through to event; non-JSON is
            // dropped; a:1 right after a:1 is dropped, but a:1 after other events comes through.
            listOf(
                """{"event":"a:1"}""",
                """{"event":"a:1"}""",
                """{"name":"b:1","data":{"type":"c:9"}}""",
                """{"data":{"action":"c:1"}}""",
                """{"type":"","event":"d:1"}""",
                "no es JSON",
                """{"event":"a:1"}""",
            ).forEach { backend.server.send(null, it) }
            // The 200 ms after six events arrive lets any wrongly passed event show up before the
            // exact list is compared.
            await { events.size >= 6 }
            Thread.sleep(200)
            assertEquals(listOf("connection:ready", "a:1", "b:1", "c:1", "d:1", "a:1"), events.toList())

            val ahead = System.currentTimeMillis() + 5_000
            backend.server.send(null, """{"type":"clock:sync","serverTime":$ahead}""")
            await { events.contains("clock:sync") }
            // A serverTime 5 s ahead of the local clock leaves an offset of about 5,000 ms; the 1
            // s margin covers delivery time.
            assertTrue(abs(RealtimeClient.serverOffset() - 5_000) < 1_000)
            // More than an hour away is not believed.
            backend.server.send(null, """{"type":"connection:ready","serverTime":${ahead + 3 * 3_600_000}}""")
            await { events.count { it == "connection:ready" } == 2 }
            assertTrue(abs(RealtimeClient.serverOffset() - 5_000) < 1_000)

            // Reconnecting at once: the old socket's close opens no second one.
            val opened = backend.server.requests.count { it == "GET /ws" }
            RealtimeClient.disconnect()
            RealtimeClient.connect { null }
            await { backend.server.requests.count { it == "GET /ws" } > opened }
            // Past the first reconnect delay (1 s).
            Thread.sleep(1_500)
            // Exactly one more /ws request: closing the old socket started no reconnect of its own
            // next to the new connection.
            assertEquals(opened + 1, backend.server.requests.count { it == "GET /ws" })
        } finally {
            RealtimeClient.disconnect()
            scope.cancel()
        }
    }
}
