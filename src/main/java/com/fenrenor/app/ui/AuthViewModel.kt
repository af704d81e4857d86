package com.fenrenor.app.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ApiService
import com.fenrenor.app.network.AuthResponse
import com.fenrenor.app.network.ForgotPasswordRequest
import com.fenrenor.app.network.GoogleAuthManager
import com.fenrenor.app.network.GoogleAuthRequest
import com.fenrenor.app.network.GoogleSignInResult
import com.fenrenor.app.network.LoginRequest
import com.fenrenor.app.network.RegisterRequest
import com.fenrenor.app.network.ResetPasswordRequest
import com.fenrenor.app.session.SessionManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

class AuthViewModel(
    private val sessionManager: SessionManager,
    private val googleAuthManager: GoogleAuthManager
) : ViewModel() {

    private companion object {
        /**
         * This tag also labels the login, register and reset-password logs, so every log line from
         * this class shares it.
         */
        const val TAG_GOOGLE = "GoogleAuth"

        // Tope para el selector de cuentas de Google: si queda colgado,
        // liberamos la UI en vez de quedar en Loading para siempre.
        const val SIGN_IN_TIMEOUT_MS = 90_000L
    }

    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    private val _forgotState =
        MutableStateFlow<ForgotPasswordUiState>(ForgotPasswordUiState.Idle)
    val forgotState: StateFlow<ForgotPasswordUiState> = _forgotState.asStateFlow()

    private val _resetState =
        MutableStateFlow<ResetPasswordUiState>(ResetPasswordUiState.Idle)
    val resetState: StateFlow<ResetPasswordUiState> = _resetState.asStateFlow()

    // Event bus de errores de Google Sign-In. tryEmit no bloquea a
    // viewModelScope si nadie colecta en ese instante.
    private val _errorEvents = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * With no collector attached, a SharedFlow without replay drops the emission. The error still
     * reaches the UI through `state`.
     */
    val errorEvents: SharedFlow<String> = _errorEvents.asSharedFlow()

    // Aviso único de cierre de sesión por expiración. Se vacía con
    // consumeSessionNotice() tras mostrarlo.
    private val _sessionNotice = MutableStateFlow<String?>(null)
    val sessionNotice: StateFlow<String?> = _sessionNotice.asStateFlow()

    // Loading PROPIO del botón Google (el auth normal sigue usando `state`).
    // El finally de loginWithGoogle() garantiza que vuelva a `false`.
    private val _googleLoading = MutableStateFlow(false)
    val googleLoading: StateFlow<Boolean> = _googleLoading.asStateFlow()

    val token: StateFlow<String?> = sessionManager.token

    val username: String?
        get() = sessionManager.username

    val email: String?
        get() = sessionManager.email

    fun login(email: String, password: String) {
        if (!validateCredentials(email, password)) return

        launchAuthCall {
            it.login(
                LoginRequest(
                    email = email.trim(),
                    password = password
                )
            )
        }
    }

    fun register(email: String, password: String) {
        if (!validateCredentials(email, password)) return

        launchAuthCall {
            it.register(
                RegisterRequest(
                    username = email.substringBefore("@"),
                    email = email.trim(),
                    password = password,
                    freefireId = null
                )
            )
        }
    }

    fun loginWithGoogle() {
        // The flag is set before launch, so a second tap rejects itself before the first coroutine
        // has even started.
        if (_googleLoading.value) return // evita doble toque / doble selector
        _googleLoading.value = true

        // Corre en viewModelScope: si este ViewModel se destruye, todo el flujo
        // se cancela.
        var step = "[1] Flujo Google iniciado (ViewModel vivo)"
        // `step` is overwritten at each stage. The timeout and cancellation logs use it to report
        // the last stage reached.
        viewModelScope.launch {
            // TimeoutCancellationException is a subclass of CancellationException, so its catch
            // must stay ahead of the general one. Otherwise a timeout would be rethrown instead of
            // reported.
            try {
                step = "[2] Llamando a Credential Manager / selector de cuentas…"
                // 1) Credential Manager → idToken, con tope SIGN_IN_TIMEOUT_MS.
                //    Si se cumple el tope, la excepción propaga al
                //    `catch (TimeoutCancellationException)` de abajo.
                val idToken = when (val result = withTimeout(SIGN_IN_TIMEOUT_MS) { googleAuthManager.signIn() }) {
                    // 2a) Selector cerrado sin credencial: reinicio silencioso.
                    is GoogleSignInResult.Cancelled -> {
                        // A closed selector is not treated as an error: nothing goes to
                        // errorEvents and `state` returns to Idle.
                        step = "[3] Selector cerrado SIN token: ${result.detail}"
                        Log.i(TAG_GOOGLE, "Selector cerrado sin credencial: ${result.detail}")
                        _state.value = AuthUiState.Idle
                        return@launch // el finally suelta el botón
                    }

                    // 2b) Fallo real de Credential Manager → error visible.
                    is GoogleSignInResult.Failure -> {
                        step = "[3] signIn() terminó en Failure: ${result.message}"
                        Log.e(TAG_GOOGLE, "Fallo de Credential Manager: ${result.message}")
                        reportGoogleError(friendlyGoogleError(result.message))
                        return@launch
                    }

                    is GoogleSignInResult.Success -> {
                        step = "[3] idToken OK (${result.idToken.length} chars) → POST auth/google"
                        Log.i(TAG_GOOGLE, "idToken obtenido; enviándolo al backend en POST auth/google")
                        result.idToken
                    }
                }

                // 3) Mandamos el idToken a nuestro backend (POST auth/google).
                //    La respuesta llega como body crudo (fuera de 2xx Retrofit no
                //    lanza excepción) y se parsea a mano a AuthResponse.
                try {
                    // CancellationException extends IllegalStateException. The catch that rethrows
                    // it must come before catch (Exception), or a cancellation would be reported
                    // as a login failure.
                    val response = ApiClient.apiService.loginWithGoogle(
                        GoogleAuthRequest(idToken = idToken)
                    )
                    // Capturar el body crudo (útil para 401/errores).
                    val raw = try {
                        // If reading the body throws, raw becomes null, and that takes the "not
                        // interpretable" path below.
                        if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
                    } catch (e: Exception) { null }
                    step = "[4] Respuesta del backend recibida (parseando)"
                    // Un body exitoso lleva el token de sesión: solo se registra su largo.
                    Log.i(TAG_GOOGLE, "RAW POST auth/google → HTTP ${response.code()}: ${if (response.isSuccessful) "(${raw?.length ?: 0} chars)" else raw}")
                    // A null or blank body leaves `body` null, so the log says "Respuesta del
                    // servidor no interpretable" and the user sees the generic message.
                    val body = if (raw.isNullOrBlank()) {
                        Log.e(TAG_GOOGLE, "Body vacío en POST auth/google (HTTP ${response.code()})")
                        null
                    } else {
                        try { Gson().fromJson(raw, AuthResponse::class.java) }
                        catch (e: Exception) { Log.e(TAG_GOOGLE, "GSON no pudo mapear auth/google: ${e.message}"); null }
                    }
                    // The session is saved only when ok is true and a non-blank token is present.
                    // An ok response with an empty token counts as a failure.
                    if (body?.ok == true && !body.token.isNullOrBlank()) {
                        // ÉXITO: persistimos la sesión.
                        step = "[5] Sesión guardada → navegando al Dashboard"
                        sessionManager.saveSession(body.token, body.player, true)
                        _state.value = AuthUiState.Success
                    } else {
                        // Backend no dio sesión: error visible.
                        val backendError = body?.error
                            ?: if (body == null) "Respuesta del servidor no interpretable"
                            else "No se pudo iniciar sesión con Google"
                        step = "[5] Backend NO dio sesión: $backendError"
                        Log.e(TAG_GOOGLE, "Backend no dio sesión: $backendError")
                        // The log keeps the raw backend error. The user only sees it if it passes
                        // friendlyBackendMessage, and otherwise gets the generic text.
                        reportGoogleError(
                            friendlyBackendMessage(body?.error)
                                ?: "No se pudo iniciar sesión con Google. Intentá de nuevo."
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancelación y timeout se re-lanzan a los catch externos.
                    throw e
                } catch (e: HttpException) {
                    // Error HTTP del backend: se parsea el body { "error": "..." }
                    // y se muestra.
                    step = "[!!] HttpException en POST auth/google: HTTP ${e.code()}"
                    Log.e(TAG_GOOGLE, "HttpException en POST auth/google", e)
                    reportGoogleError(parseHttpError(e))
                } catch (e: IOException) {
                    step = "[!!] Sin red en POST auth/google: ${e.javaClass.simpleName}: ${e.message}"
                    Log.e(TAG_GOOGLE, "Error de red en POST auth/google: ${e.message}")
                    reportGoogleError("Sin conexión con el servidor. Verificá tu red.")
                } catch (e: Exception) {
                    // Error no controlado durante el POST.
                    step = "[!!] Excepción en POST auth/google: ${e.javaClass.simpleName}: ${e.message}"
                    Log.e(TAG_GOOGLE, "Error inesperado en POST auth/google", e)
                    reportGoogleError("No se pudo iniciar sesión con Google. Intentá de nuevo.")
                }
            } catch (e: TimeoutCancellationException) {
                // El selector de Google no respondió dentro del tope.
                step = "[!!] TIMEOUT tras 90s estando en el paso \"$step\""
                // The "90s" in the step text mirrors SIGN_IN_TIMEOUT_MS, so it has to change with
                // the constant.
                Log.e(TAG_GOOGLE, "Timeout en signIn(): $step", e)
                reportGoogleError("Google tardó demasiado en responder. Intentá de nuevo.")
            } catch (e: CancellationException) {
                // ViewModel destruido en mitad del flujo (viewModelScope
                // cancelado). NO tragarse esto como un error nuevo: re-lanzar
                // para no comer la cancelación.
                Log.w(TAG_GOOGLE, "Corrutina cancelada en: $step", e)
                throw e
            } catch (e: Throwable) {
                // This is the last resort: anything not caught above, including Errors, becomes
                // the generic message, and finally still releases the button.
                Log.e(TAG_GOOGLE, "Throwable no controlado en el flujo de Google", e)
                reportGoogleError("No se pudo iniciar sesión con Google. Intentá de nuevo.")
            } finally {
                // Sea cual sea el camino de salida (Success/Failure/HTTP/timeout/
                // crash/cancelación), el botón de Google se libera.
                _googleLoading.value = false
            }
        }
    }

    // Diagnóstico: onCleared se dispara al destruir el ViewModel y CANCELA
    // toda corrutina viva de viewModelScope.
    override fun onCleared() {
        super.onCleared()
        Log.w(TAG_GOOGLE, "AuthViewModel.onCleared(): ViewModel destruido, corrutinas de auth canceladas")
    }

    // Error de Google Sign-In: lo deja en `state` Y lo emite al bus de errores.
    private fun reportGoogleError(message: String) {
        // `state` keeps the error even when tryEmit finds no collector, so a screen that
        // subscribes later still shows it.
        _state.value = AuthUiState.Error(message)
        _errorEvents.tryEmit(message)
    }

    // Reformula los fallos técnicos de Credential Manager a un mensaje legible.
    private fun friendlyGoogleError(detail: String): String = when {
        // Sin ninguna cuenta de Google disponible en el dispositivo.
        detail.contains("NoCredential", ignoreCase = true) ->
            "No hay cuentas de Google disponibles en este dispositivo. Agregá una cuenta e intentá de nuevo."

        // The first matching branch wins. A detail that contains both "NoCredential" and "timeout"
        // gets the no-account message.
        detail.contains("ProviderConfiguration", ignoreCase = true) ||
            detail.contains("SHA-1", ignoreCase = true) ->
            "No se pudo iniciar sesión con Google en este dispositivo."

        detail.contains("Cancellation", ignoreCase = true) ->
            "Inicio de sesión con Google cancelado."

        detail.contains("timeout", ignoreCase = true) ||
            detail.contains("colgado", ignoreCase = true) ->
            "Google tardó demasiado en responder. Intentá de nuevo."

        else -> "No se pudo iniciar sesión con Google. Intentá de nuevo."
    }

    // Solo muestra al usuario mensajes del backend que sean cortos y legibles.
    // El resto (JSON, HTML, excepciones, textos de más de 120 caracteres) se
    // descarta y cae al mensaje genérico.
    private fun friendlyBackendMessage(raw: String?): String? {
        val msg = raw?.trim().orEmpty()
        // Null, empty or whitespace-only input returns null, so callers fall back to their own
        // generic text.
        if (msg.isEmpty()) return null
        // "Email ya registrado" passes through unchanged. Anything with '{' or '<', the word
        // "Exception", or more than 120 characters returns null. Exactly 120 characters is still
        // accepted.
        val isTechnical = msg.contains('{') || msg.contains('<') ||
            msg.contains("Exception", ignoreCase = true) || msg.length > 120
        return if (isTechnical) null else msg
    }

    fun clearError() {
        // Only an Error is reset. Loading and Success are left alone, so dismissing a message
        // cannot cancel an in-progress or completed login.
        if (_state.value is AuthUiState.Error) _state.value = AuthUiState.Idle
    }

    // --- Recuperación de contraseña (reset público) --------------------------
    fun forgotPassword(email: String) {
        if (!AuthValidators.isValidEmail(email)) {
            _forgotState.value = ForgotPasswordUiState.Error("Ingresá un email válido")
            return
        }

        _forgotState.value = ForgotPasswordUiState.Loading

        viewModelScope.launch {
            // Mensaje genérico compartido por el éxito y los errores HTTP, para
            // no revelar qué emails están registrados.
            val genericSuccess = ForgotPasswordUiState.Success(
                "Si el correo existe, recibirás un mensaje con las instrucciones."
            )
            try {
                // Solo un fallo de red (IOException) se muestra como error.
                ApiClient.apiService.forgotPassword(ForgotPasswordRequest(email.trim()))
                _forgotState.value = genericSuccess
            } catch (e: HttpException) {
                _forgotState.value = genericSuccess
            } catch (e: IOException) {
                _forgotState.value = ForgotPasswordUiState.Error(
                    "No se pudo conectar con el servidor. Intentá de nuevo."
                )
            } catch (e: Exception) {
                // Error no controlado: también se muestra el mensaje genérico.
                _forgotState.value = genericSuccess
            }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String) {
        // The checks run in order (email, code, password), and only the first failure is shown.
        if (!AuthValidators.isValidEmail(email)) {
            _resetState.value = ResetPasswordUiState.Error("Ingresá un email válido")
            return
        }
        if (!AuthValidators.isValidCode(code)) {
            _resetState.value = ResetPasswordUiState.Error("El código debe tener 6 dígitos")
            return
        }
        if (!AuthValidators.evaluatePassword(newPassword).allMet) {
            _resetState.value = ResetPasswordUiState.Error(
                "La contraseña debe tener 8 caracteres, una mayúscula, una minúscula y un número"
            )
            return
        }

        _resetState.value = ResetPasswordUiState.Loading

        viewModelScope.launch {
            try {
                val response = ApiClient.apiService.resetPassword(
                    ResetPasswordRequest(
                        email = email.trim(),
                        code = code.trim(),
                        newPassword = newPassword
                    )
                )
                // When ok is false, the backend's `error` is shown, with a fixed fallback when it
                // is null.
                if (response.ok) {
                    _resetState.value = ResetPasswordUiState.Success(
                        response.message ?: "Contraseña actualizada correctamente. Ya podés iniciar sesión."
                    )
                } else {
                    val message = response.error ?: "No se pudo restablecer la contraseña"
                    _resetState.value = ResetPasswordUiState.Error(message)
                }
            } catch (e: HttpException) {
                // Se muestra el mensaje que devuelve el backend (error/message).
                _resetState.value = ResetPasswordUiState.Error(parseHttpError(e))
            } catch (e: IOException) {
                _resetState.value = ResetPasswordUiState.Error(
                    "Sin conexión con el servidor. Verificá tu red."
                )
            } catch (e: Exception) {
                Log.e(TAG_GOOGLE, "Error inesperado en reset-password", e)
                _resetState.value = ResetPasswordUiState.Error(
                    "Ocurrió un error inesperado. Intentá de nuevo."
                )
            }
        }
    }

    fun clearForgotPasswordState() {
        _forgotState.value = ForgotPasswordUiState.Idle
    }

    fun clearResetPasswordState() {
        _resetState.value = ResetPasswordUiState.Idle
    }

    // Logout MANUAL: cierra la sesión, resetea los tres estados y NO avisa.
    fun logout() {
        // Logout also clears sessionNotice, so a pending expiry notice is not shown after a manual
        // logout.
        sessionManager.clearSession()
        _state.value = AuthUiState.Idle
        _forgotState.value = ForgotPasswordUiState.Idle
        _resetState.value = ResetPasswordUiState.Idle
        _sessionNotice.value = null
    }

    // Cierre FORZADO por sesión expirada: SÍ deja un aviso en sessionNotice.
    fun expireSession() {
        sessionManager.clearSession()
        _state.value = AuthUiState.Idle
        _forgotState.value = ForgotPasswordUiState.Idle
        _resetState.value = ResetPasswordUiState.Idle
        // The notice stays until consumeSessionNotice() or logout() clears it.
        _sessionNotice.value = "Tu sesión expiró. Iniciá sesión de nuevo."
    }

    // Vacía el aviso una vez mostrado, para que no se repita.
    fun consumeSessionNotice() {
        _sessionNotice.value = null
    }

    private fun validateCredentials(email: String, password: String): Boolean {
        // Password strength is computed even when the email check fails first. Only `allMet` is
        // used.
        val passwordStrength = AuthValidators.evaluatePassword(password)

        return when {
            // The first failing check wins. Blank is tested before format, so an empty email gets
            // "obligatorio" rather than "válido".
            email.isBlank() -> {
                _state.value = AuthUiState.Error("El email es obligatorio")
                false
            }
            !AuthValidators.isValidEmail(email) -> {
                _state.value = AuthUiState.Error("Ingresá un email válido")
                false
            }
            password.isBlank() -> {
                _state.value = AuthUiState.Error("La contraseña es obligatoria")
                false
            }
            !passwordStrength.allMet -> {
                _state.value = AuthUiState.Error(
                    "La contraseña debe tener 8 caracteres, una mayúscula, una minúscula y un número"
                )
                false
            }
            else -> true
        }
    }

    // Entrada común de login/register: ejecuta la llamada y guarda la sesión
    // o deja el error en `state`.
    private fun launchAuthCall(
        call: suspend (ApiService) -> AuthResponse
    ) {
        // Loading is set synchronously, before launch, so the UI sees it before any network work
        // starts.
        _state.value = AuthUiState.Loading

        viewModelScope.launch {
            try {
                val response = call(ApiClient.apiService)

                // An ok response with a null or blank token goes to the error branch. That branch
                // shows response.error, or the fallback if it is null.
                if (response.ok && !response.token.isNullOrBlank()) {
                    sessionManager.saveSession(
                        token = response.token,
                        player = response.player
                    )
                    _state.value = AuthUiState.Success
                } else {
                    _state.value = AuthUiState.Error(
                        response.error ?: "No se pudo completar la operación"
                    )
                }
            } catch (e: HttpException) {
                // Error HTTP del backend: se muestra el mensaje del body.
                _state.value = AuthUiState.Error(parseHttpError(e))
            } catch (e: IOException) {
                _state.value = AuthUiState.Error("Sin conexión con el servidor. Verificá tu red.")
            } catch (e: Exception) {
                // Error no controlado: usuario ve mensaje neutro.
                Log.e(TAG_GOOGLE, "Error inesperado en auth", e)
                _state.value = AuthUiState.Error("Ocurrió un error inesperado. Intentá de nuevo.")
            }
        }
    }

    // Extrae `error` o `message` del body JSON de un HttpException. Fallback
    // genérico legible si no se puede leer ninguno (no expone JSON/stack).
    private fun parseHttpError(e: HttpException): String {
        val raw = try {
            // OkHttp's string() consumes the error body, so it is read only once and the result is
            // reused for both parsing and logging.
            e.response()?.errorBody()?.string()
        } catch (ignored: Exception) {
            null
        }
        val fromBody = try {
            // A null, empty or non-object body makes asJsonObject throw, which ends in fromBody =
            // null.
            val obj = JsonParser.parseString(raw ?: "").asJsonObject
            // `error` takes precedence over `message`, and non-primitive values are skipped.
            // {"error":"Código inválido"} gives "Código inválido", while
            // {"error":{"x":1},"message":"m"} gives "m".
            obj.get("error")?.takeIf { it.isJsonPrimitive }?.asString
                ?: obj.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        } catch (ignored: Exception) {
            null
        }
        val code = e.code()
        // The log holds the raw body and the HTTP code, while the returned string is filtered for
        // display.
        Log.e(TAG_GOOGLE, "HTTP $code en auth: $raw")
        // Pasa por el filtro de mensajes (anti-JSON/stack). Ante la duda → genérico.
        return friendlyBackendMessage(fromBody)
            ?: "No se pudo completar la operación. Intentá de nuevo."
    }
}
