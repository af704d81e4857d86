/*
 * Hosts the Compose UI and turns tapped notifications into navigation targets. onCreate gives
 * ApiClient a way to read the session token, publishes any target carried by the launching intent,
 * asks for notification permission on Android 13 and later, and then shows AppNavHost with the
 * auth and dashboard view models. onNewIntent publishes targets again for taps that reach an
 * activity that is already running. onStart and onStop keep ApkUpdater.appVisible in step with
 * whether the activity is started, and onStart asks ApkUpdater to prompt an install.
 */
package com.fenrenor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.GoogleAuthManager
import com.fenrenor.app.session.SessionManager
import com.fenrenor.app.ui.AppNavHost
import com.fenrenor.app.ui.AuthViewModel
import com.fenrenor.app.ui.DashboardViewModel
import com.fenrenor.app.ui.DashboardViewModelFactory
import com.fenrenor.app.ui.PushNavigation
import com.fenrenor.app.ui.PushTarget
import com.fenrenor.app.update.ApkUpdater

/** Entrada de la app; también recibe los toques de las notificaciones (sus extras). */
class MainActivity : ComponentActivity() {
    /**
     * Created on first use; the token provider and both view model factories share this one
     * instance.
     */
    private val sessionManager by lazy { SessionManager(this) }
    private val authViewModel: AuthViewModel by viewModels {
        viewModelFactory { initializer { AuthViewModel(sessionManager, GoogleAuthManager(this@MainActivity)) } }
    }
    private val dashboard: DashboardViewModel by viewModels { DashboardViewModelFactory(sessionManager, applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lambda reads token.value on every call, so requests get the token current at that
        // moment rather than the one at startup.
        ApiClient.setTokenProvider { sessionManager.token.value }
        // Covers a cold start from a notification tap; taps while the activity is alive arrive
        // through onNewIntent.
        publishPushTarget(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The UI is set up right after this whatever the user answers; request code 1 is the
            // only permission request made here.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { AppNavHost(viewModel = authViewModel, dashboard = dashboard) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        publishPushTarget(intent)
    }

    override fun onStart() {
        super.onStart()
        ApkUpdater.appVisible = true
        ApkUpdater.promptInstallIfReady(this)
    }

    override fun onStop() {
        // Cleared before super.onStop, so the flag is already false while the activity stops.
        ApkUpdater.appVisible = false
        super.onStop()
    }

    /** Una notificación tocada trae su data como extras: type o kind, tournament_id y payment_status. */
    private fun publishPushTarget(intent: Intent?) {
        // Intents without extras publish nothing; without type or kind nothing is published
        // either, and type wins when both are present.
        val extras = intent?.extras ?: return
        val kind = extras.getString("type") ?: extras.getString("kind") ?: return
        // tournament_id goes through toIntOrNull, so "12" gives 12 while "abc" or a missing key
        // gives null; only "rejected" marks the payment as rejected.
        PushNavigation.publish(
            PushTarget(
                kind = kind,
                tournamentId = extras.getString("tournament_id")?.toIntOrNull(),
                paymentRejected = extras.getString("payment_status") == "rejected",
            ),
        )
    }
}
