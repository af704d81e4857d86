package com.fenrenor.app.ui

/** Estados posibles del flujo de autenticación. */
sealed interface AuthUiState {
    /**
     * Sealed, so an exhaustive when must cover all four states.
     */
    data object Idle : AuthUiState
    data object Loading : AuthUiState
    data class Error(val message: String) : AuthUiState
    data object Success : AuthUiState
}
