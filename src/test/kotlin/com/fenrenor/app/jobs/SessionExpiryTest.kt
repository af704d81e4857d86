package com.fenrenor.app.jobs

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.fenrenor.app.BackendRule
import com.fenrenor.app.await
import com.fenrenor.app.session.SessionManager
import com.fenrenor.app.ui.DashboardViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * A call answered 403 "cuenta suspendida" ends the session and shows the login with its
 * notice. Run without Compose's test rule, whose effect dispatcher would resume SessionGuard's
 * collector on the network thread instead of the main one, as a phone does.
 */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun suspendedAccountReturnsToTheLoginWithTheNotice() {
        backend.signIn("arena.king@example.com", "Arena1234")
        val scenario = backend.launch()
        await { backend.server.requests.contains("GET /api/player/registrations") }
        backend.admin { findByEmail("arena.king@example.com")!!.suspended = true }
        // The guard lets one expiry through every 2 s; leave room after any earlier test.
        Thread.sleep(2_100)
        scenario.onActivity { ViewModelProvider(it)[DashboardViewModel::class.java].loadNotifications() }
        // AuthScreen shows the notice once it is on screen.
        await { ShadowToast.getTextOfLatestToast() == "Tu sesión expiró. Iniciá sesión de nuevo." }
        assertEquals(null, SessionManager(ApplicationProvider.getApplicationContext()).token.value)
    }
}
