package com.fenrenor.app.ui

/** Reglas de los formularios: email, código de recuperación, contraseña, CBU y CUIT/CUIL. */
object AuthValidators {
    const val PASSWORD_MIN_LENGTH = 8

    private val EMAIL_REGEX = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")
    private val CUIT_WEIGHTS = intArrayOf(5, 4, 3, 2, 7, 6, 5, 4, 3, 2)

    /** Cada regla que muestra el panel de fortaleza; [allMet] cuando se cumplen todas. */
    data class PasswordRules(
        val minLength: Boolean,
        val uppercase: Boolean,
        val lowercase: Boolean,
        val digit: Boolean,
    ) {
        val allMet: Boolean get() = minLength && uppercase && lowercase && digit
    }

    fun isValidEmail(email: String): Boolean = EMAIL_REGEX.matches(email.trim())

    /** El código de recuperación: exactamente 6 dígitos. */
    fun isValidCode(code: String): Boolean = code.trim().let { it.length == 6 && it.all(Char::isDigit) }

    fun evaluatePassword(password: String): PasswordRules = PasswordRules(
        minLength = password.length >= PASSWORD_MIN_LENGTH,
        uppercase = password.any(Char::isUpperCase),
        lowercase = password.any(Char::isLowerCase),
        digit = password.any(Char::isDigit),
    )

    /** CBU: 22 dígitos. */
    fun isValidCbu(cbu: String): Boolean = cbu.length == 22 && cbu.all(Char::isDigit)

    /**
     * CUIT/CUIL: 11 dígitos cuyo último es el verificador (módulo 11 con pesos 5432765432;
     * un resto que da 11 vale 0 y uno que da 10 no es válido).
     */
    fun isValidCuit(cuit: String): Boolean {
        if (cuit.length != 11 || !cuit.all(Char::isDigit)) return false
        val sum = CUIT_WEIGHTS.indices.sumOf { CUIT_WEIGHTS[it] * (cuit[it] - '0') }
        val check = when (val rest = 11 - sum % 11) {
            11 -> 0
            10 -> return false
            else -> rest
        }
        return check == cuit[10] - '0'
    }
}
