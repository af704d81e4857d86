package com.fenrenor.app.ui

/**
 * Estado de la validación del Free Fire ID. [Idle] = sin validar; [Checking] = validación
 * en curso; [Valid] = ID verificado, con su nombre; [Invalid] = ID inválido o validación fallida.
 */
sealed interface FreeFireCheckState {
    data object Idle : FreeFireCheckState
    data object Checking : FreeFireCheckState
    /**
     * realName is null when the backend returned neither realName nor name.
     */
    data class Valid(val realName: String?) : FreeFireCheckState
    /** [rejected] = `true` si el backend respondió que el ID no es válido;
     *  `false` si la validación no pudo completarse (red, HTTP, respuesta vacía). */
    data class Invalid(val message: String, val rejected: Boolean = false) : FreeFireCheckState
}
