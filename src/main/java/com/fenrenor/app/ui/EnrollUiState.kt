package com.fenrenor.app.ui

/** Estado de la inscripción en curso; Success y Error llevan el texto del snackbar. */
sealed interface EnrollUiState {
    data object Idle : EnrollUiState
    data object Loading : EnrollUiState
    data class Success(val message: String) : EnrollUiState
    data class Error(val message: String) : EnrollUiState
}
