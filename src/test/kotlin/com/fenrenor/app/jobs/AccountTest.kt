/*
 * Runs the app's sign-in paths from a launched MainActivity against the backend replacement:
 * registering, password login, Google sign-in, reset by code and logout. Each test except the
 * logout one starts with no saved session, and each checks up to three places: the text on screen,
 * the local SessionManager session and the backend store read through backend.admin. Backend
 * effects that follow an answer in the background, such as device token changes, are polled with
 * rule.waitFor.
 */
package com.fenrenor.app.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.fenrenor.app.AppTest
import com.fenrenor.app.ui.AuthViewModel
import com.fenrenor.app.waitFor
import com.fenrenor.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Create an account, log in, Google sign-in, password reset and logout (expiry: SessionExpiryTest). */
class AccountTest : AppTest() {

    /**
     * Replaces the whole text of the editable field with this label; hasSetTextAction leaves out
     * plain text with the same words.
     */
    private fun type(label: String, text: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    /**
     * Scrolls to the node before clicking, so a button further down the form can still be reached.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun registerCreatesTheAccountAndOpensMain() {
        backend.launch()
        rule.waitForText("¿No tenés cuenta? Registrate")
        click("¿No tenés cuenta? Registrate")
        rule.waitForText("Creá tu cuenta")
        // An incomplete email makes the form show its message and keep Registrarme disabled, even
        // though the passwords match.
        type("Email", "nueva@")
        type("Contraseña", "Clave1234")
        type("Confirmar contraseña", "Clave1234")
        rule.waitForText("Ingresá un email válido")
        rule.onNodeWithText("Registrarme").performScrollTo().assertIsNotEnabled()

        type("Email", "nueva@jugadora.com")
        click("Registrarme")
        rule.waitForText("TORNEOS VIGENTES")
        // Exactly one register request is expected, so a double submission fails the test.
        assertEquals(1, requests().count { it == "POST /api/auth/register" })
        assertNotNull(backend.admin { findByEmail("nueva@jugadora.com") })
        assertEquals("nueva@jugadora.com", session().email)
        assertNotNull(session().token.value)
    }

    @Test
    fun loginShowsTheBackendMessageThenSignsIn() {
        backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        type("Email", "arena.king@example.com")
        // A wrong password shows the backend's own error text, and the form stays usable for a
        // second try.
        type("Contraseña", "Mala1234")
        click("Ingresar")
        rule.waitForText("Email o contraseña incorrectos")

        type("Contraseña", "Arena1234")
        click("Ingresar")
        rule.waitForText("TORNEOS VIGENTES")
        assertEquals("arena.king@example.com", session().email)
    }

    @Test
    fun googleSignInSavesAGoogleSession() {
        val scenario = backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        // The Google flow is started directly on the AuthViewModel; Credential Manager answers
        // through the provider the manifest declares, as BackendRule arranges, and the backend
        // creates the account it names.
        scenario.onActivity { ViewModelProvider(it)[AuthViewModel::class.java].loginWithGoogle() }
        rule.waitForText("TORNEOS VIGENTES")
        assertTrue(session().signedInWithGoogle)
        assertEquals("jugador.google@example.com", session().email)
        assertNotNull(backend.admin { findByEmail("jugador.google@example.com") })
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        click("¿Olvidaste tu contraseña?")
        rule.waitForText("Enviar código")
        inDialog("Email", "neo.sniper@example.com")
        rule.onNodeWithText("Enviar código").performClick()
        // The backend logs each reset code it issues; the code is the last space-separated word of
        // the latest such line.
        rule.waitFor { backend.server.log.any { it.startsWith("reset code for neo.sniper@example.com") } }
        val code = backend.server.log.last { it.startsWith("reset code") }.substringAfterLast(' ')

        // Once the code has been sent, the dialog moves on to the code and new-password fields.
        rule.waitForText("Código de 6 dígitos")
        inDialog("Código de 6 dígitos", code)
        inDialog("Nueva contraseña", "Nueva1234")
        inDialog("Confirmar nueva contraseña", "Nueva1234")
        rule.onNodeWithText("Restablecer contraseña").performClick()
        rule.waitForText("Contraseña actualizada. Ya podés iniciar sesión.")
        rule.onNodeWithText("Ir al login").performClick()
        // Logging in with the new password proves that the reset was stored.
        type("Email", "neo.sniper@example.com")
        type("Contraseña", "Nueva1234")
        click("Ingresar")
        rule.waitForText("TORNEOS VIGENTES")
    }

    /**
     * Unlike type, this appends text and only to fields inside the open dialog.
     */
    private fun inDialog(label: String, text: String) {
        rule.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(text)
    }

    @Test
    fun logoutClearsTheSessionAndTheDeviceToken() {
        launchAsArenaKing()
        // The device token is registered in the background after sign-in; waiting for it first is
        // what makes its absence after logout meaningful.
        rule.waitFor { backend.admin { deviceTokens.isNotEmpty() } }
        rule.onNodeWithContentDescription("Perfil").performClick()
        click("Cerrar sesión")
        rule.waitForText("Bienvenido a FenreNor")
        assertNull(session().token.value)
        // Logout clears the local token at once and the backend's device token shortly after.
        rule.waitFor { backend.admin { deviceTokens.isEmpty() } }
    }
}
