/*
 * Drives the enroll flows end to end through the Compose UI against the backend stub. Each test
 * launches as the seeded player and taps a tournament card's INSCRIBIRSE button. It then follows
 * one path: free enrollment, paid enrollment with a reservation and a proof upload, a seat
 * released on leaving, or a rejected proof re-uploaded from Registros. Results are checked on
 * screen, in the stub's stored registrations and in its request log, where requests are matched as
 * "METHOD path" strings.
 */
package com.fenrenor.app.jobs

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenrenor.app.AppTest
import com.fenrenor.app.tap
import com.fenrenor.app.waitFor
import com.fenrenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Enroll in a free tournament, enroll and pay, and the Registros tab. */
class EnrollTest : AppTest() {

    /**
     * Matches the INSCRIBIRSE text only under a node whose text contains the tournament name, so
     * each card's own button is picked even though several cards show the same label.
     */
    private fun enrollButtonOf(name: String) =
        rule.onNode(hasText("INSCRIBIRSE") and hasAnyAncestor(hasText(name, substring = true)))

    /**
     * Reads the stub's stored registrations for the named tournament and the seeded player only;
     * callers use single(), so a duplicate or missing registration fails the test.
     */
    private fun registrationsOf(tournament: String) =
        backend.admin { registrations.filter { it.tournamentId == tournamentId(tournament) && it.playerId == arenaKingId() } }

    @Test
    fun freeTournamentNeedsAFreeFireIdThenRegisters() {
        // The account is created with null as its last field and then signed in, so the tap must
        // stop at the Free Fire ID notice and never reach the /register call.
        backend.admin { register("Sin ID", "sin.id@example.com", "Clave1234", null) }
        backend.signIn("sin.id@example.com", "Clave1234")
        backend.launch()
        rule.waitForText("Copa Relámpago", substring = true)
        enrollButtonOf("Copa Relámpago").tap()
        rule.waitForText("Tenés que cargar tu Free Fire ID en el Perfil para poder inscribirte.")
        assertFalse(requests().any { it.endsWith("/register") })
    }

    @Test
    fun freeTournamentEnrollsFromItsCard() {
        launchAsArenaKing()
        rule.waitForText("Copa Relámpago", substring = true)
        enrollButtonOf("Copa Relámpago").tap()
        rule.waitForText("Inscripción confirmada en Copa Relámpago")
        // A free tournament is approved at once, with no payment step in between.
        assertEquals("approved", registrationsOf("Copa Relámpago").single().paymentStatus)
        rule.onNodeWithText("Registros").performClick()
        rule.waitForText("Copa Relámpago", substring = true)
        rule.waitForText("Pago aprobado", substring = true)
    }

    @Test
    fun paidTournamentReservesShowsBankDataAndSendsTheProof() {
        val scenario = launchAsArenaKing()
        enrollButtonOf("Duelo Nocturno").tap()
        rule.waitForText("PAGO DE INSCRIPCIÓN")
        rule.waitForText("Cupo reservado", substring = true)
        // Opening the payment screen posts a reservation first, so the seat is held while the
        // player pays.
        assertTrue(requests().contains("POST /api/player/tournaments/${tournamentId("Duelo Nocturno")}/reserve"))
        rule.onNodeWithText("fenrenor.torneos").assertExists()
        rule.onNodeWithText("Importe exacto: $ 1.500").assertExists()
        rule.onNodeWithContentDescription("Copiar CBU").tap()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button puts the bare 22-digit CBU on the clipboard, with no separators.
        assertEquals("0170329840000012345678", clipboard.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText("Tocá para elegir una imagen").tap()
        pickImage(scenario)
        rule.waitForText("Comprobante adjunto")
        rule.onNodeWithText("Ya pagué").tap()
        rule.waitForText("TORNEOS VIGENTES")
        val registration = registrationsOf("Duelo Nocturno").single()
        // Sending the proof moves the registration to submitted and adds the image to the stub's
        // uploads.
        assertEquals("submitted", registration.paymentStatus)
        assertTrue(backend.server.store.uploads.isNotEmpty())
        // Leaving the payment screen gives the seat back; the proof already took it.
        rule.waitFor { requests().contains("DELETE /api/player/tournaments/${tournamentId("Duelo Nocturno")}/reserve") }
        rule.onNodeWithText("Registros").performClick()
        rule.waitForText("Pago en revisión", substring = true)
    }

    @Test
    fun leavingThePaymentReleasesTheSeat() {
        launchAsArenaKing()
        val id = tournamentId("Liga Express")
        enrollButtonOf("Liga Express").tap()
        rule.waitForText("Cupo reservado", substring = true)
        // Its only seat is held: nobody else can reserve it.
        assertEquals(0, backend.admin { tournamentJson(tournament(id), null).get("spots_left").asInt })
        rule.onNodeWithContentDescription("Volver").performClick()
        rule.waitFor { requests().contains("DELETE /api/player/tournaments/$id/reserve") }
        assertEquals(1, backend.admin { tournamentJson(tournament(id), null).get("spots_left").asInt })
    }

    @Test
    fun registrosReuploadsARejectedProofAndUploadsTheResult() {
        val duelo = tournamentId("Duelo Nocturno")
        val cierre = tournamentId("Cierre de temporada")
        backend.admin {
            val me = findByEmail("arena.king@example.com")!!
            // Seeds two registrations with fixed ids: 9001 rejected with an old proof file and
            // 9002 approved, so Registros offers a re-upload for one and a result upload for the
            // other.
            registrations += stubs.backend.BackendStore.Registration(9_001, duelo, me.id, "rejected", "old.png")
            registrations += stubs.backend.BackendStore.Registration(9_002, cierre, me.id, "approved")
        }
        val scenario = launchAsArenaKing()
        rule.onNodeWithText("Registros").performClick()
        rule.waitForText("MIS REGISTROS")
        rule.waitForText("Pago rechazado").tap()
        rule.waitForText("PAGO DE INSCRIPCIÓN")
        rule.waitForText("Tocá para elegir una imagen").tap()
        pickImage(scenario)
        rule.waitForText("Ya pagué").tap()
        // A re-upload goes to the existing registration's payment route, not to a new reservation.
        rule.waitFor { requests().contains("POST /api/player/registrations/9001/payment") }
        rule.waitFor { backend.admin { registrations.first { it.id == 9_001 }.paymentStatus } == "submitted" }

        rule.waitForText("TORNEOS VIGENTES")
        rule.onNodeWithText("Registros").performClick()
        rule.waitForText("Subir captura de resultados").tap()
        rule.waitForText("RESULTADOS")
        rule.waitForText("Elegir captura").tap()
        pickImage(scenario)
        rule.waitForText("Subir captura").tap()
        rule.waitForText("Captura enviada. El admin valida tus kills.")
        // The result screenshot is tracked apart from payment, through the approved registration's
        // resultStatus.
        assertEquals("submitted", backend.admin { registrations.first { it.id == 9_002 }.resultStatus })
    }
}
