package com.fenrenor.app.ui

/** Estado de una operación de guardado. */
sealed interface SaveUiState {
    data object Idle : SaveUiState
    data object Loading : SaveUiState
    data object Success : SaveUiState
    /**
     * Only Error carries data, its message; the other states are singletons.
     */
    data class Error(val message: String) : SaveUiState
}
