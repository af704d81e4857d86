/*
 * Checks where a published PushTarget leads. Before sign-in, the target stays pending on the
 * welcome screen. Once signed in, each kind opens one of these: results, the payment screen, the
 * tournament detail, a not-available message or the main tournament list.
 */
package com.fenrenor.app.rules

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.fenrenor.app.AppTest
import com.fenrenor.app.ui.PushNavigation
import com.fenrenor.app.ui.PushTarget
import com.fenrenor.app.waitFor
import com.fenrenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Test

/** Where AppNavHost takes a tapped notification (PushNavigation). */
class PushRoutingTest : AppTest() {

    /**
     * Publishes the target, then waits for two things: the expected screen text, and
     * PushNavigation.pending becoming null. It then presses "Volver" to return to the list, so
     * every call starts from the same screen. Pass thenBack = false when the target already lands
     * on the list.
     */
    private fun open(target: PushTarget, screen: String, thenBack: Boolean = true) {
        PushNavigation.publish(target)
        rule.waitForText(screen)
        rule.waitFor { PushNavigation.pending.value == null }
        if (thenBack) {
            rule.onNodeWithContentDescription("Volver").performClick()
            rule.waitForText("TORNEOS VIGENTES")
        }
    }

    @Test
    fun targetsWaitForTheSignInThenRouteToResultsPaymentDetailOrMain() {
        val copa = tournamentId("Copa de Otoño")
        val duelo = tournamentId("Duelo Nocturno")
        PushNavigation.publish(PushTarget("results", copa))
        backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        rule.waitForIdle()
        // The target published before launch must still be pending once the signed-out welcome
        // screen is idle.
        assertEquals("results", PushNavigation.pending.value?.kind)
        PushNavigation.consume()

        launchAsArenaKing()
        open(PushTarget("payout", copa), "RESULTADOS")
        // A rejected payment opens the payment screen. The same "payment" kind without
        // paymentRejected (two lines below) opens the tournament detail instead.
        open(PushTarget("payment", duelo, paymentRejected = true), "PAGO DE INSCRIPCIÓN")
        // An id that matches no tournament ends on the not-available message.
        open(PushTarget("payment", 9_999, paymentRejected = true), "El torneo ya no está disponible.")
        open(PushTarget("payment", duelo), "DETALLE DEL TORNEO")
        open(PushTarget("tournament", duelo), "DETALLE DEL TORNEO")
        // Neither "news" nor a target with a null id leaves the main list, so there is nothing to
        // go back from.
        open(PushTarget("news", duelo), "TORNEOS VIGENTES", thenBack = false)
        open(PushTarget("results", null), "TORNEOS VIGENTES", thenBack = false)
    }
}
