/*
 * Checks AuthValidators' pure input rules with fixed examples: email shape, six-digit codes, each
 * password rule reported on its own, a 22-digit CBU, and an 11-digit CUIT whose last digit must
 * match its check value. No Android or network setup is involved.
 */
package com.fenrenor.app.rules

import com.fenrenor.app.ui.AuthValidators
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthValidatorsTest {
    @Test
    fun emailNeedsUserDomainAndSuffix() {
        assertTrue(AuthValidators.isValidEmail("jugador@fenrenor.com.ar"))
        // Spaces around the address are accepted; a space inside it is not.
        assertTrue(AuthValidators.isValidEmail("  ana.b+ff@example.com "))
        listOf("", "jugador", "jugador@", "@example.com", "a@b", "a b@example.com").forEach {
            assertFalse(it, AuthValidators.isValidEmail(it))
        }
    }

    @Test
    fun codeIsSixDigits() {
        // A leading zero counts as a digit, while five digits, seven digits or a letter fail.
        assertTrue(AuthValidators.isValidCode("012345"))
        assertFalse(AuthValidators.isValidCode("12345"))
        assertFalse(AuthValidators.isValidCode("1234567"))
        assertFalse(AuthValidators.isValidCode("12a456"))
    }

    @Test
    fun passwordRulesAreEachChecked() {
        // From the cases below, the four flags read as enough length, an uppercase letter, a
        // lowercase letter and a digit, and each failing example breaks exactly one of them.
        assertEquals(AuthValidators.PasswordRules(true, true, true, true), AuthValidators.evaluatePassword("Clave1234"))
        assertTrue(AuthValidators.evaluatePassword("Clave1234").allMet)
        assertEquals(AuthValidators.PasswordRules(false, true, true, true), AuthValidators.evaluatePassword("Cla1"))
        assertEquals(AuthValidators.PasswordRules(true, false, true, true), AuthValidators.evaluatePassword("clave1234"))
        assertEquals(AuthValidators.PasswordRules(true, true, false, true), AuthValidators.evaluatePassword("CLAVE1234"))
        assertEquals(AuthValidators.PasswordRules(true, true, true, false), AuthValidators.evaluatePassword("ClaveSegura"))
        assertFalse(AuthValidators.evaluatePassword("clave").allMet)
    }

    @Test
    fun cbuIsTwentyTwoDigits() {
        assertTrue(AuthValidators.isValidCbu("0170329840000012345678"))
        assertFalse(AuthValidators.isValidCbu("017032984000001234567"))
        assertFalse(AuthValidators.isValidCbu("01703298400000123456789"))
        assertFalse(AuthValidators.isValidCbu("0170-329840000012345678"))
    }

    @Test
    fun cuitNeedsElevenDigitsAndItsCheckDigit() {
        // Worked check: the digits 2012345678 weighted 5,4,3,2,7,6,5,4,3,2 sum to 148; 148 mod 11
        // is 5, and 11 - 5 gives the check digit 6.
        assertTrue(AuthValidators.isValidCuit("20123456786"))
        assertTrue(AuthValidators.isValidCuit("30500010912"))
        // A remainder of 0 gives 11, which stands as check digit 0.
        assertTrue(AuthValidators.isValidCuit("20000000060"))
        assertFalse(AuthValidators.isValidCuit("20123456787"))
        assertFalse(AuthValidators.isValidCuit("2012345678"))
        assertFalse(AuthValidators.isValidCuit("20-12345678-6"))
        // A check value of 10 has no digit: those numbers are issued with prefix 23 and digit 9.
        assertFalse((0..9).any { AuthValidators.isValidCuit("2000000001$it") })
        assertTrue(AuthValidators.isValidCuit("23000000019"))
    }
}
