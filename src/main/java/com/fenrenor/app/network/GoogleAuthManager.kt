/*
 * Asks Credential Manager for a Google ID token and maps every outcome to a GoogleSignInResult, so
 * callers never see a thrown credential exception. The option and request are rebuilt on each
 * signIn call, and no state is kept between calls.
 */
package com.fenrenor.app.network

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.fenrenor.app.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Inicio de sesión con Google por Credential Manager: pide un ID token de Google para el
 * backend (server client id = R.string.default_web_client_id).
 *
 * Un selector cerrado sin elegir cuenta es [GoogleSignInResult.Cancelled]; cualquier otro fallo es
 * [GoogleSignInResult.Failure] con "TipoDeExcepción: mensaje", que AuthViewModel traduce.
 */
class GoogleAuthManager(private val context: Context) {

    /**
     * Suspends until the user picks an account or dismisses the picker, so it must run inside a
     * coroutine.
     */
    suspend fun signIn(): GoogleSignInResult {
        // Filtering by authorized accounts is off, so accounts that have never signed in to this
        // app are offered too.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        return try {
            val credential = CredentialManager.create(context).getCredential(context, request).credential
            // Any other credential type is reported as a Failure that names the type, rather than
            // being read as a token.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                GoogleSignInResult.Success(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                GoogleSignInResult.Failure("UnexpectedCredential: ${credential.type}")
            }
        } catch (e: GetCredentialCancellationException) {
            // This catch must stay above the general GetCredentialException one; otherwise the
            // broader catch would take the cancellation and report it as a Failure.
            GoogleSignInResult.Cancelled("${e.javaClass.simpleName}: ${e.message}")
        } catch (e: GetCredentialException) {
            GoogleSignInResult.Failure("${e.javaClass.simpleName}: ${e.message}")
        } catch (e: GoogleIdTokenParsingException) {
            // createFrom throws this when the credential data cannot be read as a Google ID token.
            GoogleSignInResult.Failure("${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
