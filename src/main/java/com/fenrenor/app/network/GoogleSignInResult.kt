package com.fenrenor.app.network

/** Resultado del inicio de sesión con Google. */
sealed class GoogleSignInResult {
    /**
     * Carries the token only on success; Failure and Cancelled carry text.
     */
    data class Success(val idToken: String) : GoogleSignInResult()
    data class Failure(val message: String) : GoogleSignInResult()
    data class Cancelled(val detail: String) : GoogleSignInResult()
}
