/*
 * Tests DashboardViewModel's rules against the backend stub without any UI. Each test signs in,
 * builds the view model through its factory, wires ApiClient's token to the SessionManager, and
 * waits for registrations and profile to load. It then drives one job: the Free Fire check, bank
 * data checks, logout with replies in flight, upload retries or notification parsing. Stub answers
 * are scripted where a case needs an error or a delay. Results are read from the view model's
 * state, the session and the stub's request counts.
 */
package com.fenrenor.app.rules

import androidx.test.core.app.ApplicationProvider
import com.fenrenor.app.BackendRule
import com.fenrenor.app.await
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.Player
import com.fenrenor.app.session.SessionManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.fenrenor.app.ui.DashboardViewModel
import com.fenrenor.app.ui.DashboardViewModelFactory
import com.fenrenor.app.ui.FreeFireCheckState
import com.fenrenor.app.ui.LoadState
import com.fenrenor.app.ui.SaveUiState
import java.io.IOException
import kotlinx.coroutines.test.runTest
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** The rules the dashboard jobs rest on, through DashboardViewModel and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class DashboardRulesTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * The store belongs to the test, so clearing it after each test runs the view models'
     * onCleared, which cancels their viewModelScope work before the next test starts.
     */
    private val viewModels = ViewModelStore()

    @After
    fun clearViewModels() = viewModels.clear()

    private lateinit var session: SessionManager

    /**
     * Sets the session field as a side effect, so tests read the same SessionManager the view
     * model was given; session must not be read before this runs.
     */
    private fun dashboard(): DashboardViewModel {
        backend.signIn("arena.king@example.com", "Arena1234")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        session = SessionManager(context)
        // As MainActivity wires them.
        ApiClient.setTokenProvider { session.token.value }
        return ViewModelProvider(viewModels, DashboardViewModelFactory(session, context))[DashboardViewModel::class.java].also { vm ->
            await { vm.registrations.value is LoadState.Ready && vm.profile.value is LoadState.Ready }
        }
    }

    private fun count(request: String) = backend.server.requests.count { it == request }

    @Test
    fun freeFireCheckGoesThroughItsStates() {
        val vm = dashboard()
        // A blank id goes back to Idle without sending a request.
        vm.validateFreeFireId("  ")
        assertEquals(FreeFireCheckState.Idle, vm.freeFireCheck.value)

        vm.validateFreeFireId("555666777")
        // Checking is set synchronously, before the request is answered.
        assertEquals(FreeFireCheckState.Checking, vm.freeFireCheck.value)
        await { vm.freeFireCheck.value is FreeFireCheckState.Valid }
        assertEquals(FreeFireCheckState.Valid("LunaFF"), vm.freeFireCheck.value)

        vm.validateFreeFireId("111111111")
        await { vm.freeFireCheck.value is FreeFireCheckState.Invalid }
        assertEquals(FreeFireCheckState.Invalid("ID inválido.", rejected = true), vm.freeFireCheck.value)

        // A reply without validation data is a failed check, not a rejected id.
        backend.server.script("POST /api/player/validate-freefire", MockResponse().setBody("""{"ok":true}"""))
        vm.validateFreeFireId("987654321")
        await { vm.freeFireCheck.value is FreeFireCheckState.Invalid }
        assertFalse((vm.freeFireCheck.value as FreeFireCheckState.Invalid).rejected)

        // The id validated before is taken at once, without asking again.
        val asked = count("POST /api/player/validate-freefire")
        vm.validateFreeFireId("555666777")
        assertEquals(FreeFireCheckState.Valid("LunaFF"), vm.freeFireCheck.value)
        assertEquals(asked, count("POST /api/player/validate-freefire"))

        // Closing the check while the saving call is on its way saves nothing.
        backend.server.script(
            "POST /api/player/validate-freefire",
            MockResponse().setBody("""{"validation":{"valid":true,"verified":true,"name":"Sol"}}"""),
            MockResponse().setBody("{}").setHeadersDelay(2, java.util.concurrent.TimeUnit.SECONDS),
        )
        // With save = true a second POST goes to the same route after the validation; the scripted
        // second answer is delayed 2 s, so the check is cleared while that save is still pending.
        vm.validateFreeFireId("222333444", save = true)
        await { count("POST /api/player/validate-freefire") == asked + 2 }
        vm.clearFreeFireCheck()
        Thread.sleep(300)
        await { true }
        // The late reply neither brings the check back nor stores Sol's id, so the session still
        // holds 123456789.
        assertEquals(FreeFireCheckState.Idle, vm.freeFireCheck.value)
        assertEquals("123456789", session.freefireId)
    }

    @Test
    fun bankDataIsCheckedRuleByRule() {
        val vm = dashboard()
        val cbu = "0000003100010000000001"
        // Sets all bank fields in one call, with an empty third field, saves, and returns the
        // first state that is no longer Loading.
        fun save(alias: String, cbu: String, holder: String, cuit: String): SaveUiState {
            vm.onBankFieldChange(alias, cbu, "", holder, cuit)
            vm.saveBankData()
            await { vm.bankState.value !is SaveUiState.Loading }
            return vm.bankState.value
        }
        // Each case breaks one field: an alias of only a space, a CBU one digit short (21), an
        // empty holder, and a CUIT whose check digit is wrong.
        assertEquals(SaveUiState.Error("El Alias es obligatorio"), save(" ", cbu, "Ana", "20123456786"))
        assertEquals(SaveUiState.Error("El CBU debe tener 22 dígitos"), save("ana.ff", cbu.drop(1), "Ana", "20123456786"))
        assertEquals(SaveUiState.Error("El Titular de la cuenta es obligatorio"), save("ana.ff", cbu, "", "20123456786"))
        assertEquals(SaveUiState.Error("El CUIT/CUIL debe tener 11 dígitos válidos"), save("ana.ff", cbu, "Ana", "20123456787"))
        assertFalse(vm.hasBankData)
        // None of the failed checks reached the server.
        assertEquals(0, count("PATCH /api/player/me"))

        backend.server.script("PATCH /api/player/me", MockResponse().setResponseCode(500).setBody("""{"error":"Base caída"}"""))
        // The error field of a server error's body becomes the message shown.
        assertEquals(SaveUiState.Error("Base caída"), save("ana.ff", cbu, "Ana", "20123456786"))

        // The scripted 500 answered one PATCH; this one reaches the stub, which stores the CBU on
        // the account.
        assertEquals(SaveUiState.Success, save("ana.ff", cbu, "Ana", "20123456786"))
        assertTrue(vm.hasBankData)
        assertEquals(cbu, backend.admin { findByEmail("arena.king@example.com")!!.cbu })
    }

    @Test
    fun aReplyMeantForThePreviousAccountIsDropped() {
        val vm = dashboard()
        assertEquals(1, (vm.registrations.value as LoadState.Ready).data.size)
        val before = count("GET /api/player/registrations")
        backend.admin { notify(findByEmail("arena.king@example.com")!!.id, "Sala publicada", "ID 778812", "room", com.google.gson.JsonObject()) }
        val profiles = count("GET /api/player/me")
        val notices = count("GET /api/player/notifications")
        // Three reloads are fired, and the account is logged out before any of their replies
        // arrives.
        vm.loadRegistrations(silent = true)
        vm.loadProfile()
        vm.loadNotifications(silent = true)
        // Logging out while the replies are on their way, as the profile's "Cerrar sesión" does.
        vm.resetForLogout()
        session.clearSession()
        await {
            count("GET /api/player/registrations") > before && count("GET /api/player/me") > profiles &&
                count("GET /api/player/notifications") > notices
        }
        Thread.sleep(300)
        await { true }
        // Each reply finds a reset view model and is dropped, so the lists stay empty and the
        // profile stays null instead of showing the old account's data.
        assertEquals(LoadState.Ready(emptyList<Any>()), vm.registrations.value)
        assertEquals(LoadState.Ready(null), vm.profile.value)
        assertEquals(LoadState.Ready(emptyList<Any>()), vm.notifications.value)
        assertNull(session.email)
    }

    @Test
    fun aProfileWithoutEmailOrNameKeepsTheAccountsData() {
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        // A session stored by email, as a login reply without the id leaves it.
        session.saveSession("t", Player(id = 0, username = "ana", email = "ana@example.com"))
        session.saveBankData("ana.ff", "0000003100010000000001", "", "Ana", "20123456786")
        // The update has id 7 against the stored 0 and carries neither name nor email, so nothing
        // ties it to another account and the stored bank data must stay.
        session.updateProfileFields(Player(id = 7, username = null, email = null))
        assertEquals("0000003100010000000001", session.bankCbu)
    }

    @Test
    fun uploadsAreRetriedOnceOnServerErrorsAndDroppedConnectionsOnly() = runTest {
        val vm = dashboard()
        // Serves the answers in order and throws the IOException ones; it returns how many
        // attempts ran and the final response, or null if the call threw.
        suspend fun run(vararg answers: Any): Pair<Int, Response<String>?> {
            var calls = 0
            val response = runCatching {
                vm.retryTransientUpload {
                    when (val answer = answers[calls++]) {
                        is IOException -> throw answer
                        else -> answer as Response<String>
                    }
                }
            }
            return calls to response.getOrNull()
        }
        val ok = Response.success("ok")
        val unavailable = Response.error<String>(503, "".toResponseBody())
        val refused = Response.error<String>(400, "".toResponseBody())
        // A 503 or a dropped connection earns one retry, while a 400 is returned as it is after a
        // single call.
        assertEquals(2 to ok, run(unavailable, ok))
        assertEquals(2 to ok, run(IOException("cortado"), ok))
        assertEquals(1 to refused, run(refused, ok))
        // Two 503s stop after the second attempt and return it; a third attempt would index past
        // the two answers, throw, and leave a null that the !! below trips on.
        assertEquals(2, run(unavailable, unavailable).first)
        assertEquals(503, run(unavailable, unavailable).second!!.code())
        // When every attempt throws, the IOException reaches the caller; runBlocking is needed
        // because assertThrows takes a plain lambda.
        assertThrows(IOException::class.java) {
            kotlinx.coroutines.runBlocking { vm.retryTransientUpload<String> { throw IOException("sin red") } }
        }
    }

    @Test
    fun notificationsAreParsedAndTheUnreadCountFollowsTheServerOrTheList() {
        val vm = dashboard()
        fun load(body: MockResponse, settled: () -> Boolean) {
            // The same answer to any reload, the silent ones after a WebSocket event included.
            backend.server.scripted.clear()
            backend.server.script("GET /api/player/notifications", *Array(5) { body.clone() })
            vm.loadNotifications()
            await(condition = settled)
        }
        // The four items are id 1, id "2" as a string, one with no id that is dropped, and id 4,
        // which leaves three; the blank title becomes Aviso, and item 4 has no read field, so it
        // counts as unread along with item 1.
        load(MockResponse().setBody(
            """{"notifications":[{"id":1,"title":"A","read":false},{"id":"2","title":"","read":true},""" +
                """{"title":"sin id"},{"id":4,"title":"B"}],"unread":9}""",
        )) { (vm.notifications.value as? LoadState.Ready)?.data?.size == 3 }
        val list = (vm.notifications.value as LoadState.Ready).data
        assertEquals(listOf(1, 2, 4), list.map { it.id })
        assertEquals("Aviso", list[1].title)
        // One item could not be read: the badge counts the unread ones shown.
        assertEquals(2, vm.unread.value)

        load(MockResponse().setBody("""{"notifications":[{"id":1,"title":"A","read":false}],"unread":7}""")) {
            (vm.notifications.value as? LoadState.Ready)?.data?.size == 1
        }
        // With every item read, the server's unread of 7 is used even though only one unread item
        // is listed.
        assertEquals(7, vm.unread.value)

        load(MockResponse().setResponseCode(401).setBody("""{"error":"Sin permiso"}""")) {
            (vm.notifications.value as? LoadState.Ready)?.data?.isEmpty() == true
        }
        // An error answer shows an empty list and a zero badge.
        assertEquals(0, vm.unread.value)
    }
}
