package com.fenrenor.app.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.fenrenor.app.BackendRule
import com.fenrenor.app.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the launcher shows the login form signed out, and the Inicio tab with a stored session. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun signedOutShowsLoginForm() {
        backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        rule.onNodeWithText("Ingresar").assertIsDisplayed()
    }

    @Test
    fun storedSessionOpensInicio() {
        backend.signIn("arena.king@example.com", "Arena1234")
        backend.launch()
        rule.waitForText("TORNEOS VIGENTES")
        rule.waitForText("Copa Relámpago")
    }
}
