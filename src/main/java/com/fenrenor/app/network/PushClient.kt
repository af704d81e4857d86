/*
 * Fetches the device's Firebase messaging token and registers it with the backend or removes it
 * there, reporting progress through a StateFlow. syncDeviceToken sets REGISTERING, asks Firebase
 * for the token asynchronously, then launches a coroutine that calls registerDeviceToken, and each
 * outcome replaces the whole PushState. unregisterDeviceToken follows the same token lookup but
 * only logs failures and never changes the state. Both methods return before the work finishes.
 */
package com.fenrenor.app.network

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object PushClient {

    private const val TAG = "PushClient"

    /**
     * NO_FIREBASE is set only when obtaining the Firebase instance or its token request throws
     * right away.
     */
    enum class Status { IDLE, REGISTERING, REGISTERED, ERROR, NO_FIREBASE }

    /**
     * serverFcmEnabled stays null until a registration succeeds, and detail holds user-facing
     * text.
     */
    data class PushState(
        val status: Status = Status.IDLE,
        val serverFcmEnabled: Boolean? = null,
        val detail: String = ""
    )

    /**
     * Every transition writes a fresh PushState, so an ERROR after REGISTERED also resets
     * serverFcmEnabled to null.
     */
    private val _state = MutableStateFlow(PushState())
    val state: StateFlow<PushState> = _state.asStateFlow()

    /**
     * With SupervisorJob, one failed launch does not cancel the scope, so later register and
     * unregister calls can still start coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun syncDeviceToken(hasSession: Boolean) {
        /**
         * Without a session the state is left exactly as it was.
         */
        if (!hasSession) return
        _state.value = PushState(Status.REGISTERING, detail = "Consultando Firebase…")
        try {
            // The listener fires later, so this method returns while the state is still
            // REGISTERING.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    val msg = task.exception?.message ?: "error desconocido"
                    Log.w(TAG, "No se pudo obtener el token FCM: $msg")
                    _state.value = PushState(Status.ERROR, detail = "Firebase no entregó el token: $msg")
                    return@addOnCompleteListener
                }
                val token = task.result
                // Both a null token and a blank one count as an error.
                if (token.isNullOrBlank()) {
                    Log.w(TAG, "FCM devolvió un token vacío")
                    _state.value = PushState(Status.ERROR, detail = "Firebase devolvió un token vacío")
                    return@addOnCompleteListener
                }
                // The backend call runs on the IO dispatcher, not on the listener's thread.
                scope.launch {
                    try {
                        val resp = ApiClient.apiService.registerDeviceToken(
                            DeviceTokenRequest(token, "android")
                        )
                        if (!resp.isSuccessful) {
                            // Leemos el cuerpo del error para registrar la causa real.
                            val errorBody = resp.errorBody()?.string()?.take(160)
                            Log.w(TAG, "Backend rechazó el token FCM (HTTP ${resp.code()}) $errorBody")
                            _state.value = PushState(Status.ERROR, detail = "El servidor rechazó el registro (HTTP ${resp.code()})")
                        } else {
                            val body = resp.body()?.string()
                            // Si la respuesta no es JSON válido se asume FCM activo.
                            val fcmEnabled = try {
                                // A body of {"fcm":false} gives false, and {} gives true by
                                // default. A null body becomes "", which JSONObject rejects, so
                                // the catch also gives true.
                                JSONObject(body ?: "").optBoolean("fcm", true)
                            } catch (_: Throwable) { true }
                            Log.i(TAG, "Token FCM registrado en el backend (fcm=$fcmEnabled)")
                            _state.value = PushState(
                                status = Status.REGISTERED,
                                serverFcmEnabled = fcmEnabled,
                                detail = if (fcmEnabled) "Token registrado" else "El servidor no tiene FCM activo"
                            )
                        }
                    } catch (e: Throwable) {
                        Log.w(TAG, "No se pudo registrar el token FCM: ${e.message}")
                        // Any exception from the call or from reading the body lands here, and its
                        // message is shown in detail.
                        _state.value = PushState(Status.ERROR, detail = "Sin conexión con el servidor: ${e.message ?: "error de red"}")
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "FCM no disponible: ${e.message}")
            _state.value = PushState(Status.NO_FIREBASE, detail = "Esta compilación no incluye Firebase")
        }
    }

    /**
     * A null or blank authToken sends no Authorization value.
     */
    fun unregisterDeviceToken(authToken: String? = null) {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                val token = task.result
                if (token.isNullOrBlank()) return@addOnCompleteListener
                // "abc" becomes "Bearer abc", while null or "  " becomes null.
                val bearer = authToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
                scope.launch {
                    try {
                        // The response is not read, so only thrown exceptions get logged.
                        ApiClient.apiService.unregisterDeviceToken(
                            bearer,
                            DeviceTokenRequest(token, "android")
                        )
                    } catch (e: Throwable) {
                        Log.w(TAG, "No se pudo dar de baja el token FCM: ${e.message}")
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "FCM no disponible al cerrar sesión: ${e.message}")
        }
    }
}
