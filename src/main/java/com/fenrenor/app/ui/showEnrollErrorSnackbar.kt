/*
 * Suspends while an enroll error's message is shown as a snackbar.
 */
package com.fenrenor.app.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showEnrollErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    state: EnrollUiState,
) {
    // The state must be EnrollUiState.Error, or the cast throws.
    snackbarHostState.showSnackbar(
        (state as EnrollUiState.Error).message,
    )
}
