package com.fenrenor.app.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.fenrenor.app.AppTest
import com.fenrenor.app.waitForText
import org.junit.Test

/** The launcher shows the login form signed out, and the Inicio tab with a stored session. */
class StartTest : AppTest() {
    @Test
    fun signedOutShowsLoginForm() {
        backend.launch()
        rule.waitForText("Bienvenido a FenreNor")
        rule.onNodeWithText("Ingresar").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun storedSessionOpensInicio() {
        launchAsArenaKing()
        rule.waitForText("Copa Relámpago")
    }
}
