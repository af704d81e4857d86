/*
 * Suspends while an enroll success message is shown as a snackbar.
 */
package com.fenrenor.app.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showEnrollSuccessSnackbar(
    snackbarHostState: SnackbarHostState,
    state: EnrollUiState,
) {
    // The state must be EnrollUiState.Success, or the cast throws.
    snackbarHostState.showSnackbar(
        (state as EnrollUiState.Success).message,
    )
}
