/*
 * Answers every request that carries a Google ID option with one fixed account and a fresh token.
 * The token is signed HS256 with a shared secret, whereas Google signs real ID tokens with RS256
 * keys it publishes. isAvailableOnDevice is always true here.
 */
package stubs.google

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Stand-in (stubs/) for the device's Google account behind Credential Manager, which can't be had
 * here. Credential Manager finds it through the manifest (CREDENTIAL_PROVIDER_KEY on
 * [StubGoogleAccountService]) and it answers a Google ID request for one stand-in account with an
 * ID token (a JWT signed with [SIGNING_KEY], HS256) for the requested server client id; the backend
 * replacement's auth/google verifies it with the same key.
 */
class StubGoogleCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google ID option in the request")) }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(EMAIL)
            .setDisplayName(NAME)
            .setIdToken(idToken(option.serverClientId, option.nonce))
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Creating a credential always fails here with an unsupported error.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Only sign-in is offered")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(audience: String, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", SUBJECT)
            .put("email", EMAIL)
            .put("email_verified", true)
            .put("name", NAME)
            .put("iat", now)
            .put("exp", now + 3600)
        nonce?.let { payload.put("nonce", it) }
        val unsigned = b64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString().toByteArray()) +
            "." + b64(payload.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIGNING_KEY.toByteArray(), "HmacSHA256")) }
        return unsigned + "." + b64(mac.doFinal(unsigned.toByteArray()))
    }

    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    companion object {
        const val SIGNING_KEY = "fenrenor-stub-google-account"
        const val SUBJECT = "stub-google-1"
        const val EMAIL = "jugador.google@example.com"
        const val NAME = "Jugador Google"
    }
}
