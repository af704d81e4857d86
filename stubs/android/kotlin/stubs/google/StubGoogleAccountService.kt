package stubs.google

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in (stubs/): the manifest entry that carries [StubGoogleCredentialProvider]'s
 * CREDENTIAL_PROVIDER_KEY, the way a Google account provider announces itself to Credential Manager.
 */
class StubGoogleAccountService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
