/*
 * Checks the browsing screens of a signed-in player against the seeded tournaments and
 * announcements: the home list, the open and finished filter on Torneos, a tournament's detail
 * with what makes it reload, and a results table. Most steps go through the UI, using card to pick
 * a tournament card by its name together with the entry text. One test reads the
 * DashboardViewModel's state directly, and another opens results through PushNavigation. Reloads
 * are checked by counting 'GET /api/public/tournaments' entries in the backend's request log.
 */
package com.fenrenor.app.jobs

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.fenrenor.app.ui.DashboardViewModel
import com.fenrenor.app.ui.LoadState
import com.fenrenor.app.AppTest
import com.fenrenor.app.tap
import com.fenrenor.app.waitFor
import com.fenrenor.app.waitForNetwork
import com.fenrenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Inicio, Torneos, a tournament's detail and its results. */
class BrowseTest : AppTest() {

    /**
     * Requires both the tournament's name and the entry text on the same node, so other text with
     * that name is not picked.
     */
    private fun card(name: String) = rule.onNode(hasText(name, substring = true) and hasText("Entrada", substring = true))

    @Test
    fun inicioShowsAnnouncementsWithImagesAndOpensADetail() {
        val scenario = launchAsArenaKing()
        // Three announcements in the backend, two with an image: those two are shown.
        rule.waitFor { rule.onAllNodesWithContentDescription("Anuncio").fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity {
            // The cast to Ready fails the test if the load is still pending or has failed.
            val shown = (ViewModelProvider(it)[DashboardViewModel::class.java].announcements.value as LoadState.Ready).data
            assertEquals(2, shown.size)
            // Each image URL must point at the backend's media path, built on the server's origin.
            assertTrue(shown.all { a -> a.imageUrl!!.startsWith(backend.server.origin + "/media/") })
        }
        rule.waitForText("Duelo Nocturno", substring = true)
        card("Duelo Nocturno").tap()
        rule.waitForText("DETALLE DEL TORNEO")
        // The amount is written with a dot as the thousands separator.
        rule.waitForText("$ 30.000")
    }

    @Test
    fun torneosFiltersOpenAndFinishedAndOpensTheDetail() {
        launchAsArenaKing()
        rule.onNodeWithText("Torneos").performClick()
        rule.waitForText("TORNEOS")
        rule.waitForText("Liga Express", substring = true)
        // The open filter is the default, so a finished tournament is absent until the finished
        // filter is chosen.
        assertTrue(rule.onAllNodesWithText("Copa de Otoño", substring = true).fetchSemanticsNodes().isEmpty())

        rule.onNodeWithText("Torneos finalizados").performClick()
        rule.waitForText("Copa de Otoño", substring = true)
        assertTrue(rule.onAllNodesWithText("Liga Express", substring = true).fetchSemanticsNodes().isEmpty())
        card("Copa de Otoño").tap()
        rule.waitForText("DETALLE DEL TORNEO")
        rule.waitForText("Finalizado")
    }

    @Test
    fun detailShowsTheDataRefreshesAndOpensResults() {
        val id = tournamentId("Clasificatoria en vivo")
        // An approved registration for ArenaKing is added before launch; with it, the detail shows
        // the room data checked below.
        backend.admin { registrations += stubs.backend.BackendStore.Registration(9_000, id, findByEmail("arena.king@example.com")!!.id, "approved") }
        val scenario = launchAsArenaKing()
        card("Clasificatoria en vivo").tap()
        rule.waitForText("SALA PUBLICADA")
        rule.onNodeWithText("778812").assertExists()
        rule.onNodeWithText("arena55").assertExists()
        rule.onNodeWithText("$ 250").assertExists()

        // Back from another app: the detail reloads the tournaments.
        val loads = { requests().count { it == "GET /api/public/tournaments" } }
        val before = loads()
        // Going to CREATED and back to RESUMED acts as leaving for another app and coming back.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitFor { loads() > before }
        // And when pulled down, once that reload is over (a pull during one is ignored).
        rule.waitForNetwork()
        val afterResume = loads()
        // The swipe starts just below the top of the scrollable node and runs to its bottom, as a
        // pull to refresh.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top + 20f, endY = bottom) }
        rule.waitFor { loads() > afterResume }

        // Results open from a finished tournament's detail.
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.onNodeWithText("Torneos").performClick()
        rule.waitForText("Torneos finalizados").performClick()
        card("Copa de Otoño").tap()
        rule.waitForText("Ver resultados").tap()
        rule.waitForText("RESULTADOS")
    }

    @Test
    fun resultsShowTheLeaderboardWithMyRowMarked() {
        val scenario = launchAsArenaKing()
        val id = tournamentId("Copa de Otoño")
        // Publishing a results target for the tournament's ID opens the results screen without
        // going through the lists.
        scenario.onActivity { com.fenrenor.app.ui.PushNavigation.publish(com.fenrenor.app.ui.PushTarget("results", id)) }
        rule.waitForText("RESULTADOS")
        // '(vos)' marks the signed-in player's own row.
        rule.waitForText("ArenaKing (vos)")
        rule.onNodeWithText("#1").assertExists()
        rule.onNodeWithText("#2").assertExists()
        rule.onNodeWithText("$ 2.450").assertExists()
        rule.onNodeWithText("7 kills").assertExists()
        rule.onNodeWithText("NeoSniper").assertExists()
        rule.onNodeWithText("Pago aprobado · Premio pagado").assertExists()
    }
}
