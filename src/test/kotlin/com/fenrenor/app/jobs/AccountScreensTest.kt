/*
 * Drives the bank, guide, profile and notification screens from a launched MainActivity, checking
 * both what each screen shows and what reached the backend's store through backend.admin. Each
 * test signs in, moves around by visible text or content description and fills fields through
 * type. The app writes to the backend in the background, so backend state is polled with
 * rule.waitFor instead of being read once. The notifications test also waits for the realtime
 * connection and the network to settle, so that no late reload undoes its read marks.
 */
package com.fenrenor.app.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenrenor.app.AppTest
import com.fenrenor.app.tap
import com.fenrenor.app.waitFor
import com.fenrenor.app.waitForNetwork
import com.fenrenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Banca, Guía, Perfil and the notifications. */
class AccountScreensTest : AppTest() {

    /**
     * Picks only the editable field carrying the label, not plain text with the same words, and
     * replaces its whole content, so a second call on the same field leaves only the second value.
     */
    private fun type(label: String, text: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    @Test
    fun bancaChecksSavesLocallyAndSendsTheBankData() {
        launchAsArenaKing()
        rule.onNodeWithText("Pagos").performClick()
        rule.waitForText("PAGOS / BANCA")
        // Before any bank data is saved, the screen shows the missing-data notice.
        rule.onNodeWithText("Faltan datos bancarios").assertExists()
        type("Alias (ej. arena.kill)", "arena.king")
        type("CBU", "0000003100010000000001")
        type("Titular de la cuenta", "Arena King")
        type("CUIT / CUIL (obligatorio)", "20123456780")
        // The screen's own check refuses this first CUIT value and keeps the save button disabled,
        // so nothing is sent yet.
        rule.waitForText("CUIT/CUIL inválido: debe tener 11 dígitos", substring = true)
        rule.onNodeWithText("Guardar datos bancarios").performScrollTo().assertIsNotEnabled()

        type("CUIT / CUIL (obligatorio)", "20123456786")
        rule.onNodeWithText("Guardar datos bancarios").tap()
        rule.waitForText("Datos guardados correctamente")
        // The local session holds the bank data as soon as the message shows, but the backend copy
        // is polled, since its request may still be running.
        assertEquals("0000003100010000000001", session().bankCbu)
        assertEquals("20123456786", session().bankCuit)
        rule.waitFor { backend.admin { findByEmail("arena.king@example.com")!!.cuit } == "20123456786" }
        assertEquals("arena.king", backend.admin { findByEmail("arena.king@example.com")!!.alias })
    }

    @Test
    fun guideShowsItsStepsMarksItSeenAndHasShortcuts() {
        // A newly registered account has not seen the guide, which is why the home screen offers
        // the guide shortcut clicked below.
        backend.admin { register("Nueva", "nueva@example.com", "Clave1234", null) }
        backend.signIn("nueva@example.com", "Clave1234")
        backend.launch()
        rule.waitForText("¡Nuevo! Mirá la guía").performClick()
        rule.waitForText("GUÍA DE FENRENOR")
        rule.onNodeWithText("AVISOS").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Completá tu perfil").assertExists()
        // The guide shows eleven screenshots, all with the same content description.
        assertEquals(11, rule.onAllNodesWithContentDescription("Captura real de la app FenreNor").fetchSemanticsNodes().size)
        // Opening the guide marks it seen in the backend; once that is stored, the shortcut must
        // be gone.
        rule.waitFor { backend.admin { findByEmail("nueva@example.com")!!.guideSeen } }
        assertTrue(rule.onAllNodesWithContentDescription("¡Nuevo! Mirá la guía").fetchSemanticsNodes().isEmpty())

        // The guide's shortcuts lead away and back: 'Ver torneos' opens the tournament list, and
        // 'Ir al inicio' returns to the home list.
        rule.onNodeWithText("Ver torneos").tap()
        rule.waitForText("Torneos finalizados")
        rule.onNodeWithText("Guía").performClick()
        rule.waitForText("Ir al inicio").tap()
        rule.waitForText("TORNEOS VIGENTES")
    }

    @Test
    fun profileEditsTheAccountChecksTheFreeFireIdAndChangesThePassword() {
        val scenario = launchAsArenaKing()
        rule.onNodeWithContentDescription("Perfil").performClick()
        rule.waitForText("MI PERFIL")
        // The email appears as plain text here, not as an editable field.
        rule.onNode(hasText("arena.king@example.com") and !hasSetTextAction()).assertExists()
        // performScrollTo fails when the node is missing, so this also checks that the version
        // line is there.
        rule.onNodeWithText("FenreNor v1.12-test").performScrollTo()
        rule.onNodeWithContentDescription("Cambiar foto").tap()
        // pickImage answers the picker that the 'Cambiar foto' tap opened; the app then stores a
        // local path for the picture in the session and reports the update.
        pickImage(scenario)
        rule.waitFor { session().avatarLocalPath != null }
        rule.waitForText("Perfil actualizado ✓")

        // The Free Fire ID is checked as it is typed: this value is refused and blocks saving,
        // while the next one resolves to a player name.
        type("Free Fire ID", "111111111")
        rule.waitForText("ID inválido.")
        rule.onNodeWithText("Guardar cambios").performScrollTo().assertIsNotEnabled()
        type("Free Fire ID", "555666777")
        rule.waitForText("ID verificado: LunaFF")
        type("Nombre de jugador", "ReyArena")
        rule.onNodeWithText("Guardar cambios").tap()
        rule.waitForText("Perfil actualizado ✓")
        // Once the save message shows, the backend must hold both the new name and the new ID.
        backend.admin { findByEmail("arena.king@example.com")!! }.let {
            assertEquals("ReyArena", it.username)
            assertEquals("555666777", it.freefireId)
        }

        // Passwords are kept as typed, spaces included.
        backend.admin { findByEmail("arena.king@example.com")!!.let { changePassword(it, "Arena1234", " Arena1234") } }
        // The backend now holds a password with a leading space, so the dialog succeeds only if
        // the app sends the current password untrimmed.
        rule.onNodeWithText("Cambiar contraseña").tap()
        rule.waitForText("Contraseña actual")
        // Matching only inside the dialog keeps a field with the same label on the screen behind
        // it from being picked.
        listOf("Contraseña actual" to " Arena1234", "Nueva contraseña" to "Arena5678", "Confirmar nueva contraseña" to "Arena5678")
            .forEach { (label, text) -> rule.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(text) }
        rule.onNodeWithText("Actualizar").performClick()
        rule.waitForText("Contraseña actualizada")
        // Logging in with the new password on the backend confirms that the change reached it; the
        // result itself is not used.
        backend.admin { login("arena.king@example.com", "Arena5678") }
    }

    @Test
    fun notificationsOpenMarksReadMarkAllAndDismiss() {
        val me = arenaKingId()
        backend.admin {
            // All three notices exist before launch, so the app's first load shows them as unread.
            notify(me, "Sala publicada", "ID 778812", "room", com.google.gson.JsonObject())
            notify(me, "Pago aprobado", "Ya estás adentro", "payment", com.google.gson.JsonObject())
            notify(me, "Premio pagado", "Revisá tu cuenta", "payout", com.google.gson.JsonObject())
        }
        // The realtime connection's first message reloads the list; a late answer to that reload
        // would undo the read marks below.
        launchAsArenaKingOnline()
        // The text '3' is expected from the three unread notices, before the list is opened.
        rule.waitForText("3")
        rule.onNodeWithContentDescription("Avisos").performClick()
        rule.waitForText("3 sin leer")
        // Opening one notice marks it read, both on screen and in the backend.
        rule.waitForText("Sala publicada", substring = true).performClick()
        rule.waitForText("2 sin leer")
        rule.waitFor { backend.admin { notifications.first { it.title == "Sala publicada" }.read } }
        // Its answer sets the unread count; a user is slower than that answer.
        rule.waitForNetwork()

        // Marcar todas marks every remaining notice read, and the backend is polled until none is
        // left unread.
        rule.onNodeWithText("Marcar todas").performClick()
        rule.waitForText("Todo leído")
        rule.waitFor { backend.admin { notifications.none { !it.read } } }

        // Each notice has its own delete button with the same description, so the button is picked
        // by an ancestor holding this notice's text.
        rule.onNode(hasContentDescription("Borrar aviso") and hasAnyAncestor(hasText("Pago aprobado", substring = true))).performClick()
        rule.waitFor { backend.admin { notifications.first { it.title == "Pago aprobado" }.dismissed } }
        // The dismissed notice leaves the list while the others stay.
        assertTrue(rule.onAllNodesWithText("Pago aprobado", substring = true).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Premio pagado", substring = true).assertExists()
    }
}
