package com.fenrenor.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenrenor.app.network.Announcement
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.AppNotification
import com.fenrenor.app.network.LeaderboardResponse
import com.fenrenor.app.network.Player
import com.fenrenor.app.network.PublicSettings
import com.fenrenor.app.network.PushClient
import com.fenrenor.app.network.RealtimeClient
import com.fenrenor.app.network.Registration
import com.fenrenor.app.network.ResponseParsers
import com.fenrenor.app.network.SeatReservation
import com.fenrenor.app.network.Tournament
import com.fenrenor.app.network.UpdateProfileRequest
import com.fenrenor.app.notification.FenreNorNotifications
import com.fenrenor.app.notification.NotificationSoundSync
import com.fenrenor.app.session.SessionManager
import com.fenrenor.app.ui.changePassword as changePasswordOnServer
import com.fenrenor.app.ui.dismissNotification as dismissNotificationOnServer
import com.fenrenor.app.ui.loadAnnouncements as loadAnnouncementsNow
import com.fenrenor.app.update.ApkUpdater
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

class DashboardViewModel(
    internal val sessionManager: SessionManager,
    private val appContext: Context
) : ViewModel() {

    private val _tournaments = MutableStateFlow<LoadState<List<Tournament>>>(LoadState.Loading)
    val tournaments: StateFlow<LoadState<List<Tournament>>> = _tournaments.asStateFlow()

    private val _registrations = MutableStateFlow<LoadState<List<Registration>>>(LoadState.Loading)
    val registrations: StateFlow<LoadState<List<Registration>>> = _registrations.asStateFlow()

    /** Estado de la inscripción en curso. */
    internal val _enrollState = MutableStateFlow<EnrollUiState>(EnrollUiState.Idle)
    val enrollState: StateFlow<EnrollUiState> = _enrollState.asStateFlow()

    internal val _announcements = MutableStateFlow<LoadState<List<Announcement>>>(LoadState.Loading)
    val announcements: StateFlow<LoadState<List<Announcement>>> = _announcements.asStateFlow()

    internal val _profile = MutableStateFlow<LoadState<Player?>>(LoadState.Loading)
    val profile: StateFlow<LoadState<Player?>> = _profile.asStateFlow()

    /** Ruta local de la foto de perfil (en filesDir). Se refleja en la UI enseguida. */
    private val _avatarLocalPath = MutableStateFlow<String?>(sessionManager.avatarLocalPath)
    val avatarLocalPath: StateFlow<String?> = _avatarLocalPath.asStateFlow()

    /**
     * URL remota de la foto de perfil (`avatar_url` del perfil del servidor). Es null si el
     * usuario nunca subió una foto (o el perfil todavía no cargó).
     */
    val avatarRemoteUrl: StateFlow<String?> = _profile
        .map { state -> remoteAvatarUrlOf(state) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, remoteAvatarUrlOf(_profile.value))

    val username: String? get() = sessionManager.username
    val email: String? get() = sessionManager.email
    val signedInWithGoogle: Boolean get() = sessionManager.signedInWithGoogle

    /**
     * Free Fire ID efectivo: prioriza el del servidor y cae al guardado en la sesión de
     * respaldo. Es null si ninguno de los dos tiene un valor.
     */
    val freefireId: String?
        get() = (profile.value as? LoadState.Ready<Player?>)?.data?.freefireId
            ?.takeIf { it.isNotBlank() } ?: sessionManager.freefireId?.takeIf { it.isNotBlank() }

    /** Semilla estable del avatar predeterminado: el mail, con fallback al usuario. */
    val avatarSeed: String get() = sessionManager.email ?: sessionManager.username.orEmpty()

    /** Inicial del avatar predeterminado: primera letra del mail o del usuario, en mayúscula. */
    val avatarInitial: String
        get() = ((sessionManager.email ?: sessionManager.username).orEmpty())
            .trim().take(1).uppercase(Locale.US).ifBlank { "A" }

    /** Carga datos bancarios guardados previamente (por si re-loguea y ya tenía los campos). */
    private val _bankAlias = MutableStateFlow(sessionManager.bankAlias ?: "")
    val bankAlias: StateFlow<String> = _bankAlias.asStateFlow()
    private val _bankCbu = MutableStateFlow(sessionManager.bankCbu ?: "")
    val bankCbu: StateFlow<String> = _bankCbu.asStateFlow()
    private val _bankName = MutableStateFlow(sessionManager.bankName ?: "")
    val bankName: StateFlow<String> = _bankName.asStateFlow()
    private val _bankHolder = MutableStateFlow(sessionManager.bankHolder ?: "")
    val bankHolder: StateFlow<String> = _bankHolder.asStateFlow()
    private val _bankCuit = MutableStateFlow(sessionManager.bankCuit ?: "")
    val bankCuit: StateFlow<String> = _bankCuit.asStateFlow()

    /** Estado del guardado de los datos bancarios. */
    private val _bankState = MutableStateFlow<SaveUiState>(SaveUiState.Idle)
    val bankState: StateFlow<SaveUiState> = _bankState.asStateFlow()

    /** Hay datos bancarios completos y válidos para cobrar. */
    val hasBankData: Boolean
        get() = _bankAlias.value.isNotBlank() && AuthValidators.isValidCbu(_bankCbu.value) &&
            _bankHolder.value.isNotBlank() && AuthValidators.isValidCuit(_bankCuit.value)

    /** Resultado de la validación del Free Fire ID que se está editando. */
    internal val _freeFireCheck = MutableStateFlow<FreeFireCheckState>(FreeFireCheckState.Idle)
    val freeFireCheck: StateFlow<FreeFireCheckState> = _freeFireCheck.asStateFlow()
    private var ffValidationJob: Job? = null
    internal var validatedFfId: String? = null
    internal var validatedFfName: String? = null

    /** Estado del guardado del perfil (nombre, mail, Free Fire ID). */
    internal val _profileSaveState = MutableStateFlow<SaveUiState>(SaveUiState.Idle)
    val profileSaveState: StateFlow<SaveUiState> = _profileSaveState.asStateFlow()

    /** Estado de la subida de la captura del resultado de una partida. */
    internal val _resultUploadState = MutableStateFlow<SaveUiState>(SaveUiState.Idle)
    val resultUploadState: StateFlow<SaveUiState> = _resultUploadState.asStateFlow()

    /** Estado del cambio de contraseña. */
    internal val _passwordState = MutableStateFlow<SaveUiState>(SaveUiState.Idle)
    val passwordState: StateFlow<SaveUiState> = _passwordState.asStateFlow()

    /** Avisos del usuario. */
    internal val _notifications = MutableStateFlow<LoadState<List<AppNotification>>>(LoadState.Loading)
    val notifications: StateFlow<LoadState<List<AppNotification>>> = _notifications.asStateFlow()

    /** Tabla de posiciones del torneo consultado. */
    private val _leaderboard = MutableStateFlow<LoadState<LeaderboardResponse>>(LoadState.Loading)
    val leaderboard: StateFlow<LoadState<LeaderboardResponse>> = _leaderboard.asStateFlow()

    /** Estado de la subida de un comprobante de pago. */
    internal val _paymentUploadState = MutableStateFlow<SaveUiState>(SaveUiState.Idle)
    val paymentUploadState: StateFlow<SaveUiState> = _paymentUploadState.asStateFlow()

    /** Reserva de lugar en un torneo (null dentro de Ready = sin reserva). */
    internal val _seatReservation = MutableStateFlow<LoadState<SeatReservation?>>(LoadState.Ready(null))
    val seatReservation: StateFlow<LoadState<SeatReservation?>> = _seatReservation.asStateFlow()

    // ─── Ajustes públicos de la plataforma ─────────
    /** Ajustes públicos cargados del backend (incluye la info de la última APK). */
    private val _publicSettings = MutableStateFlow<PublicSettings?>(null)
    val publicSettings: StateFlow<PublicSettings?> = _publicSettings.asStateFlow()

    /** Cantidad de avisos sin leer. */
    internal val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()

    /** Id del aviso más nuevo ya procesado para mostrar notificaciones. */
    private var lastAlertedNotificationId: Int = 0

    /**
     * Incremented on every account change and on logout. Loaders capture it before a request and
     * drop the response if it changed meanwhile, so a reply meant for the previous account never
     * lands in the new account's state.
     */
    internal var sessionGeneration: Int = 0
    /**
     * Starts from the account stored at construction, so the first refreshAll sees no change and
     * does not wipe anything.
     */
    private var sessionOwner: String? = sessionManager.accountOwner

    init {
        refreshAll()
        observeRealtimeEvents()
    }

    internal fun remoteAvatarUrlOf(state: LoadState<Player?>): String? =
        (state as? LoadState.Ready<Player?>)?.data?.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }

    private fun observeRealtimeEvents() {
        RealtimeClient.connect { sessionManager.token.value }
        viewModelScope.launch {
            RealtimeClient.events.collect { onRealtimeEvent(it) }
        }
    }

    internal fun onRealtimeEvent(rawEvent: String) {
        // Event names are trimmed and lowercased, and both the underscore and the colon spellings
        // are accepted.
        when (rawEvent.trim().lowercase(Locale.US)) {
            "tournament_deleted", "tournament:deleted" -> {
                loadTournaments(silent = true)
                loadRegistrations(silent = true)
            }

            in TOURNAMENT_EVENTS -> loadTournaments(silent = true)

            in ANNOUNCEMENT_EVENTS -> loadAnnouncements(silent = true)

            "payment_rejected", "payment:rejected" -> {
                loadRegistrations(silent = true)
                loadNotifications(silent = true)
            }

            in REGISTRATION_EVENTS -> loadRegistrations(silent = true)

            "notification:new" -> loadNotifications(silent = true, alert = true)

            "notification:removed", "notification:cleared", "notification:dismissed" ->
                loadNotifications(silent = true)

            "settings:updated" -> {
                // Also resyncs the notification sound. force makes loadPublicSettings skip its
                // cached value.
                NotificationSoundSync.syncAsync(appContext)
                loadPublicSettings(force = true)
            }

            "apk:updated" -> loadPublicSettings(force = true)

            "connection:ready", "connection:reconnected" -> resyncAfterReconnect()

            else -> Log.d(TAG_DASH, "Evento WebSocket sin handler: $rawEvent")
        }
    }

    /** Al (re)conectar el tiempo real, recarga lo que pudo cambiar mientras no había conexión. */
    private fun resyncAfterReconnect() {
        // Only tournaments, registrations and notifications are reloaded on (re)connect;
        // announcements, profile and public settings are not.
        loadTournaments(silent = true)
        loadRegistrations(silent = true)
        loadNotifications(silent = true)
    }

    override fun onCleared() {
        // Cierra la conexión de tiempo real.
        RealtimeClient.disconnect()
        super.onCleared()
    }

    /**
     * Syncs the session first, so a previous account's data is cleared before the new loads start.
     * Notifications load silently with alert off, which only records the newest id. The push sync
     * flag is whether a non-blank auth token exists.
     */
    fun refreshAll() {
        syncSessionState()
        RealtimeClient.connect { sessionManager.token.value }
        loadTournaments()
        loadAnnouncements()
        loadProfile()
        loadRegistrations()
        loadNotifications(silent = true)
        loadPublicSettings()
        PushClient.syncDeviceToken(!sessionManager.token.value.isNullOrBlank())
    }

    /**
     * Called at the start of refreshAll, fetchRegistrations and fetchLeaderboard. Two null owners
     * count as unchanged.
     */
    private fun syncSessionState() {
        val currentOwner = sessionManager.accountOwner
        if (currentOwner == sessionOwner) return

        sessionOwner = currentOwner
        sessionGeneration += 1
        clearPersonalState()
    }

    /**
     * Unlike resetForLogout, this keeps tournaments, announcements, public settings and the
     * password state. It reloads avatar and bank fields from sessionManager, which by now hold the
     * new owner's values.
     */
    private fun clearPersonalState() {
        _profile.value = LoadState.Ready(null)
        _avatarLocalPath.value = sessionManager.avatarLocalPath
        _bankAlias.value = sessionManager.bankAlias.orEmpty()
        _bankCbu.value = sessionManager.bankCbu.orEmpty()
        _bankName.value = sessionManager.bankName.orEmpty()
        _bankHolder.value = sessionManager.bankHolder.orEmpty()
        _bankCuit.value = sessionManager.bankCuit.orEmpty()
        _registrations.value = LoadState.Ready(emptyList())
        _notifications.value = LoadState.Ready(emptyList())
        _unread.value = 0
        _leaderboard.value = LoadState.Loading
        _enrollState.value = EnrollUiState.Idle
        _resultUploadState.value = SaveUiState.Idle
        _paymentUploadState.value = SaveUiState.Idle
        _seatReservation.value = LoadState.Ready(null)
        _profileSaveState.value = SaveUiState.Idle
        _bankState.value = SaveUiState.Idle

        validatedFfId = null
        validatedFfName = null
        _freeFireCheck.value = FreeFireCheckState.Idle
    }

    /**
     * Borra del ViewModel todos los datos de la cuenta actual al cerrar sesión, para que el
     * siguiente usuario de este mismo teléfono no vea nada de quien estaba antes.
     */
    fun resetForLogout() {
        // Da de baja el token de push de esta cuenta y corta el tiempo real.
        PushClient.unregisterDeviceToken(sessionManager.token.value)
        RealtimeClient.disconnect()
        // Bumping the generation makes in-flight loaders that check it discard their results. With
        // sessionOwner null, the next account's owner differs, so syncSessionState clears the
        // state again.
        sessionGeneration += 1
        sessionOwner = null
        _profile.value = LoadState.Ready(null)
        _avatarLocalPath.value = null
        _bankAlias.value = ""
        _bankCbu.value = ""
        _bankName.value = ""
        _bankHolder.value = ""
        _bankCuit.value = ""
        _tournaments.value = LoadState.Ready(emptyList())
        _announcements.value = LoadState.Ready(emptyList())
        _registrations.value = LoadState.Ready(emptyList())
        _notifications.value = LoadState.Ready(emptyList())
        _unread.value = 0
        _leaderboard.value = LoadState.Loading
        _publicSettings.value = null
        _enrollState.value = EnrollUiState.Idle
        _resultUploadState.value = SaveUiState.Idle
        _paymentUploadState.value = SaveUiState.Idle
        _seatReservation.value = LoadState.Ready(null)
        _profileSaveState.value = SaveUiState.Idle
        _bankState.value = SaveUiState.Idle
        _passwordState.value = SaveUiState.Idle
        validatedFfId = null
        validatedFfName = null
        _freeFireCheck.value = FreeFireCheckState.Idle
    }

    /** Recarga torneos e inscripciones en paralelo y espera a que ambas cargas terminen. */
    suspend fun refreshTournamentDetailNow(): Job = coroutineScope {
        // coroutineScope waits for both children before returning. The returned Job is the
        // registrations child, already complete by then.
        launch { fetchTournaments(silent = true) }
        launch { fetchRegistrations(silent = true) }
    }

    /** Recarga las inscripciones y, si se pide, la tabla final del torneo. */
    suspend fun refreshResultsNow(tournamentId: Int, includeLeaderboard: Boolean = true) {
        // Suspends until both reloads finish. With includeLeaderboard false, only registrations
        // are reloaded.
        coroutineScope {
            launch { fetchRegistrations(silent = true) }
            if (includeLeaderboard) launch { fetchLeaderboard(tournamentId) }
        }
    }

    fun clearResultUploadState() { _resultUploadState.value = SaveUiState.Idle }
    fun clearPaymentUploadState() { _paymentUploadState.value = SaveUiState.Idle }

    /** Devuelve la inscripción local de un torneo especifico. */
    fun registrationFor(tournamentId: Int): Registration? =
        (_registrations.value as? LoadState.Ready<List<Registration>>)?.data
            ?.firstOrNull { it.tournamentId == tournamentId }

    /** Indica si hay una inscripción confirmada para el torneo. */
    fun isEnrolled(tournamentId: Int): Boolean = isConfirmedRegistration(registrationFor(tournamentId))

    /** Indica si hay alguna inscripción (en cualquier estado) para el torneo. */
    fun hasRegistration(tournamentId: Int): Boolean =
        (_registrations.value as? LoadState.Ready<List<Registration>>)?.data
            ?.any { it.tournamentId == tournamentId } == true

    /**
     * Valida el Free Fire ID con el backend. Pasa a Checking al instante y espera
     * [FF_DEBOUNCE_MS] antes de consultar, para no pegarle a la API en cada tecla. Un ID que ya
     * fue validado se da por bueno sin volver a consultar.
     */
    fun validateFreeFireId(freefireId: String, save: Boolean = false) {
        // Cancelling the previous job means only the latest input can write a result. A job
        // cancelled during the delay never reaches the API.
        ffValidationJob?.cancel()
        val trimmed = freefireId.trim()
        if (trimmed.isEmpty()) {
            _freeFireCheck.value = FreeFireCheckState.Idle
            return
        }
        // Mismo ID ya validado: re-resolver sin pegarle a la API.
        if (trimmed == validatedFfId) {
            _freeFireCheck.value = FreeFireCheckState.Valid(validatedFfName)
            return
        }
        // Checking is shown at once, before the debounce delay.
        _freeFireCheck.value = FreeFireCheckState.Checking
        // validateFreeFireCheck waits the debounce itself before asking the backend.
        ffValidationJob = viewModelScope.launch { validateFreeFireCheck(trimmed, save) }
    }

    /** Al re-entrar a editar el perfil, vuelve a tildar si ya estaba validado. */
    fun restoreFreeFireCheck(freefireId: String) {
        ffValidationJob?.cancel()
        val trimmed = freefireId.trim()
        // A stored ID (server or session) not yet validated this session is adopted as validated,
        // taking the real name from the loaded profile. Any other ID stays Idle until
        // validateFreeFireId runs.
        _freeFireCheck.value = when {
            trimmed.isEmpty() -> FreeFireCheckState.Idle
            // Tilde solo en un ID ya validado en esta sesión o en el guardado (servidor/local),
            // no al tipear uno nuevo.
            trimmed == validatedFfId || trimmed == this.freefireId?.trim() -> {
                if (trimmed != validatedFfId) {
                    validatedFfId = trimmed
                    validatedFfName = (_profile.value as? LoadState.Ready<Player?>)?.data?.freefireRealName
                }
                FreeFireCheckState.Valid(validatedFfName)
            }
            else -> FreeFireCheckState.Idle
        }
    }

    /** Descarta la validación del Free Fire ID. */
    fun clearFreeFireCheck() {
        ffValidationJob?.cancel()
        validatedFfId = null
        validatedFfName = null
        _freeFireCheck.value = FreeFireCheckState.Idle
    }

    fun loadTournaments(silent: Boolean = false) {
        viewModelScope.launch {
            fetchTournaments(silent)
        }
    }

    internal suspend fun fetchTournaments(silent: Boolean) {
        if (!silent) _tournaments.value = LoadState.Loading
        try {
            val response = ApiClient.apiService.getTournamentsRaw()
            if (!response.isSuccessful) {
                // Silent loads never show Loading or Error, so on failure the previous list stays
                // visible.
                if (!silent) _tournaments.value = LoadState.Error(ResponseParsers.errorMessage(response))
                return
            }
            val body = ResponseParsers.bodyString(response)
            val list = ResponseParsers.parseList(body, Tournament::class.java)
            _tournaments.value = LoadState.Ready(list)
        } catch (exception: IOException) {
            if (!silent) _tournaments.value = LoadState.Error("Sin conexión con el servidor")
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Un cuerpo malformado no debe tumbar la app: se loguea y solo se muestra el error en
            // cargas no silenciosas.
            android.util.Log.e("Dashboard", "Error inesperado cargando torneos", exception)
            if (!silent) _tournaments.value = LoadState.Error("No se pudieron cargar los torneos. Intentá de nuevo.")
        }
    }

    fun loadAnnouncements(silent: Boolean = false) {
        // Loading is set synchronously, before the coroutine starts.
        if (!silent) _announcements.value = LoadState.Loading
        viewModelScope.launch { loadAnnouncementsNow(silent) }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Muestra enseguida la foto local y los datos bancarios guardados en el perfil local
            // (quedan igual aunque el endpoint falle).
            _avatarLocalPath.value = sessionManager.avatarLocalPath
            _bankAlias.value = sessionManager.bankAlias.orEmpty()
            _bankCbu.value = sessionManager.bankCbu.orEmpty()
            _bankName.value = sessionManager.bankName.orEmpty()
            _bankHolder.value = sessionManager.bankHolder.orEmpty()
            _bankCuit.value = sessionManager.bankCuit.orEmpty()
            // Una respuesta de una sesión anterior no debe pisar los datos de la cuenta actual.
            val generation = sessionGeneration
            try {
                val response = ApiClient.apiService.getMyProfileRaw()
                if (generation != sessionGeneration) return@launch
                if (!response.isSuccessful) {
                    // A non-2xx profile response becomes Ready(null), not Error, so screens fall
                    // back to local data.
                    _profile.value = LoadState.Ready(null)
                    return@launch
                }
                val body = ResponseParsers.bodyString(response)
                val player = ResponseParsers.parseObject(
                    body,
                    Player::class.java,
                    "player", "data", "user", "profile"
                )
                // Only an explicitly blank server ID confirms the clear in the session; a null one
                // does not.
                if (player.freefireId?.isBlank() == true) {
                    sessionManager.confirmFfIdCleared()
                }
                // Reconcilia el Free Fire ID del servidor con el de la sesión.
                val reconciled = sessionManager.reconcileFfId(player)
                // Must be set before the preload below, because the freefireId getter reads the
                // server ID from this state.
                _profile.value = LoadState.Ready(reconciled)
                // Mantiene la sesión alineada con lo que hay en la base de datos.
                sessionManager.updateProfileFields(reconciled)
                if (reconciled.freefireId.isNullOrBlank()) {
                    validatedFfId = null
                    validatedFfName = null
                    _freeFireCheck.value = FreeFireCheckState.Idle
                }
                // Precarga como "ya validado" el Free Fire ID efectivo (el del servidor o, si no hay,
                // el local), así abrir el Perfil ya muestra el tilde sin volver a consultar.
                if (validatedFfId == null) {
                    // Runs only when nothing is cached, so an ID validated earlier in this session
                    // keeps its name.
                    val preloadId = freefireId?.trim()?.takeIf { it.isNotEmpty() }
                    if (preloadId != null) {
                        validatedFfId = preloadId
                        validatedFfName = reconciled.freefireRealName
                        // Solo pinta el tilde si nadie puso un estado más nuevo mientras llegaba la
                        // respuesta.
                        if (_freeFireCheck.value is FreeFireCheckState.Idle) {
                            _freeFireCheck.value = FreeFireCheckState.Valid(reconciled.freefireRealName)
                        }
                    }
                }
                // Rellena los datos bancarios desde la BD (llegan en el mismo profile).
                reconciled.alias?.takeIf { it.isNotBlank() }?.let { _bankAlias.value = it }
                // Server bank values only overwrite when non-blank, so an empty server field keeps
                // the locally saved one.
                reconciled.cbu?.takeIf { it.isNotBlank() }?.let { _bankCbu.value = it }
                reconciled.bankName?.takeIf { it.isNotBlank() }?.let { _bankName.value = it }
                reconciled.bankHolder?.takeIf { it.isNotBlank() }?.let { _bankHolder.value = it }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Perfil remoto opcional: si falla, se sigue mostrando la info local.
                if (generation == sessionGeneration) _profile.value = LoadState.Ready(null)
            }
        }
    }

    /**
     * Marca en memoria, al instante, que el usuario ya vio la guía, y avisa al servidor en
     * segundo plano.
     */
    fun markGuideSeen() {
        // Optimistic. It is a no-op until the profile is loaded or when already seen, and a failed
        // server call is not rolled back.
        val current = (_profile.value as? LoadState.Ready<Player?>)?.data ?: return
        if (current.guideSeen) return
        _profile.value = LoadState.Ready(current.copy(guideSeen = true))

        viewModelScope.launch {
            try {
                ApiClient.apiService.markGuideSeenRaw()
            } catch (_: Exception) {
                // Silencioso: el estado ya quedó marcado en memoria.
            }
        }
    }

    /** Guarda cambios de perfil con updateMyProfile y avisa éxito/error. */
    fun saveProfile(username: String, email: String, freefireId: String?) {
        _profileSaveState.value = SaveUiState.Loading
        // A null ID is sent as an empty string, not left out.
        val ffId = freefireId?.trim().orEmpty()
        val previousFfId = this.freefireId.orEmpty()
        viewModelScope.launch(block = DashboardViewModelSaveProfile(username, email, ffId, this, previousFfId))
    }

    /**
     * Copia la foto elegida a la carpeta privada de la app y refleja el cambio al instante.
     * La foto queda guardada en filesDir.
     */
    fun saveAvatarFromUri(uri: Uri) {
        viewModelScope.launch {
            try {
                // The timestamp makes every saved path new. The StateFlow then emits even when the
                // same image is picked again, and deleting the old file never touches the new one.
                val fileName = "avatar_${sessionManager.username ?: "player"}_${System.currentTimeMillis()}.jpg"
                val target = File(appContext.filesDir, fileName)
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                } ?: run {
                    // Reports through profileSaveState, the same state that saveProfile uses.
                    _profileSaveState.value = SaveUiState.Error("No se pudo leer la imagen elegida")
                    return@launch
                }
                // Reemplaza la foto anterior para no llenar el almacenamiento.
                sessionManager.avatarLocalPath?.let { previous ->
                    if (previous != target.absolutePath) File(previous).delete()
                }
                // The new path is persisted only after the copy succeeded and the previous file
                // was removed.
                sessionManager.saveAvatarLocalPath(target.absolutePath)
                _avatarLocalPath.value = target.absolutePath
                _profileSaveState.value = SaveUiState.Success
            } catch (exception: Exception) {
                android.util.Log.e("Dashboard", "Error inesperado guardando la foto de perfil", exception)
                _profileSaveState.value = SaveUiState.Error("No se pudo guardar la foto. Intentá de nuevo.")
            }
        }
    }

    /** Vuelve al estado inicial después de mostrar un resultado. */
    fun clearProfileSaveState() { if (_profileSaveState.value !is SaveUiState.Loading) _profileSaveState.value = SaveUiState.Idle }

    /**
     * Not cleared while Loading, so an in-flight change keeps its result.
     */
    fun clearPasswordState() { if (_passwordState.value !is SaveUiState.Loading) _passwordState.value = SaveUiState.Idle }

    /**
     * Cambia la contraseña. Valida la política de contraseña ANTES de pegarle a la API para no
     * gastar un request que igual va a rebotar.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        // Checks run in this order and stop at the first failure. The API is only called when all
        // of them pass.
        if (currentPassword.isBlank()) {
            _passwordState.value = SaveUiState.Error("Ingresá tu contraseña actual")
            return
        }
        if (!AuthValidators.evaluatePassword(newPassword).allMet) {
            _passwordState.value = SaveUiState.Error("La nueva contraseña debe tener 8 caracteres, una mayúscula, una minúscula y un número")
            return
        }
        if (currentPassword == newPassword) {
            _passwordState.value = SaveUiState.Error("La nueva contraseña debe ser distinta a la actual")
            return
        }
        _passwordState.value = SaveUiState.Loading
        viewModelScope.launch { changePasswordOnServer(currentPassword, newPassword) }
    }

    /**
     * Extrae el mensaje legible que el backend embebe en el error de un [HttpException] (campo
     * `error` o `message` del cuerpo JSON). Devuelve null si el cuerpo no trae un mensaje claro.
     */
    internal fun backendErrorMessage(exception: HttpException): String? {
        // string() consumes the error body. Any read or parse failure, including an empty or
        // non-object body, yields null.
        val raw = runCatching { exception.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        return runCatching {
            val json = JsonParser.parseString(raw).asJsonObject
            (json.get("error")?.takeIf { it.isJsonPrimitive }?.asString
                ?: json.get("message")?.takeIf { it.isJsonPrimitive }?.asString)
        }.getOrNull()
    }

    /**
     * Decide si un mensaje del backend es SEGURO para mostrar tal cual al usuario.
     *
     * - Seguro: texto corto, legible y SIN la forma de un stack trace / volcado de body
     *   (sin '{', '<' ni la palabra "Exception"). Se devuelve recortado.
     * - Descartable: null o vacío, demasiado largo, o con forma de error interno. En ese caso
     *   se devuelve null y el llamador muestra su texto estándar.
     */
    internal fun friendlyServerMessage(raw: String?): String? {
        // For example, "Torneo lleno" is returned as is. A message over 120 characters, or one
        // containing '{', '<' or "exception" in any letter case, gives null.
        val message = raw?.trim().orEmpty()
        if (message.isEmpty()) return null
        if (message.length > 120) return null
        if (message.contains('{') || message.contains('<') || message.contains("Exception", ignoreCase = true)) {
            return null
        }
        return message
    }

    companion object {
        /**
         * 600 ms debounce, an 8 MiB upload cap (8,388,608 bytes), temp files swept after 60 s, and
         * images capped at 2048 px on the longer side.
         */
        internal const val FF_DEBOUNCE_MS = 600L
        private const val MAX_UPLOAD_BYTES = 8L * 1024L * 1024L
        private const val TAG_DASH = "Dashboard"
        private const val TEMP_MAX_AGE_MS = 60_000L
        private const val UPLOAD_MAX_DIMENSION = 2048

        /** Tipos de evento de tiempo real que indican "cambió un torneo" y obligan a recargarlos. */
        private val TOURNAMENT_EVENTS = setOf(
            "tournament_created", "tournament:created",
            "tournament_updated", "tournament:updated",
            "tournament_deleted", "tournament:deleted",
            "tournament_status", "tournament:status",
            "room_published", "room:published",
            "tournament_started", "tournament:started",
            "tournament_finished", "tournament:finished",
            "tournament_closed", "tournament:closed"
        )

        /** Tipos de evento que indican "cambió un anuncio" y obligan a recargar los anuncios. */
        private val ANNOUNCEMENT_EVENTS = setOf(
            "announcement_created", "announcement:created",
            "announcement_deleted", "announcement:deleted"
        )

        /** Tipos de evento que indican "cambió una inscripción o su pago" y obligan a recargar
         * las inscripciones. */
        private val REGISTRATION_EVENTS = setOf(
            "registration_created", "registration:created",
            "registration_updated", "registration:updated",
            "result_submitted", "result:submitted",
            "payout_updated", "payout:updated"
        )
    }

    // ─── Datos bancarios ────────────────────────────────────────────────────────────────────

    fun onBankFieldChange(alias: String, cbu: String, bankName: String, holder: String, cuit: String) {
        // Any edit resets the save state, so an earlier Success or Error does not linger.
        _bankAlias.value = alias
        _bankCbu.value = cbu
        _bankName.value = bankName
        _bankHolder.value = holder
        _bankCuit.value = cuit
        _bankState.value = SaveUiState.Idle
    }

    fun saveBankData() {
        // The first failing rule wins. The bank name is optional, matching hasBankData.
        val error = when {
            _bankAlias.value.isBlank() -> "El Alias es obligatorio"
            !AuthValidators.isValidCbu(_bankCbu.value) -> "El CBU debe tener 22 dígitos"
            _bankHolder.value.isBlank() -> "El Titular de la cuenta es obligatorio"
            !AuthValidators.isValidCuit(_bankCuit.value) -> "El CUIT/CUIL debe tener 11 dígitos válidos"
            else -> null
        }
        if (error != null) {
            _bankState.value = SaveUiState.Error(error)
            return
        }
        _bankState.value = SaveUiState.Loading
        viewModelScope.launch {
            // Saved to the phone before the server call, whatever the call's outcome.
            sessionManager.saveBankData(
                _bankAlias.value, _bankCbu.value, _bankName.value, _bankHolder.value, _bankCuit.value
            )
            try {
                val response = ApiClient.apiService.updateMyProfileRaw(
                    UpdateProfileRequest(
                        username = null, email = null, freefireId = null, freefireRealName = null,
                        avatarUrl = null,
                        cbu = _bankCbu.value.trim(), alias = _bankAlias.value.trim(),
                        bankName = _bankName.value.trim().ifBlank { null },
                        bankHolder = _bankHolder.value.trim(), cuit = _bankCuit.value.trim()
                    )
                )
                // Los datos ya quedaron guardados en el teléfono; el error del servidor se informa
                // para que se vuelva a intentar.
                _bankState.value = if (response.isSuccessful) SaveUiState.Success
                    else SaveUiState.Error(ResponseParsers.errorMessage(response))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                _bankState.value = SaveUiState.Error("Sin conexión con el servidor")
            }
        }
    }

    fun clearBankState() { _bankState.value = SaveUiState.Idle }

    // ─── Inscripciones ──────────────────────────────────────────────────────────────────────

    fun loadRegistrations(silent: Boolean = false) {
        viewModelScope.launch {
            fetchRegistrations(silent)
        }
    }

    internal suspend fun fetchRegistrations(silent: Boolean) {
        syncSessionState()
        // Una respuesta de una sesión anterior no debe pisar los datos de la cuenta actual.
        val generation = sessionGeneration
        if (!silent) _registrations.value = LoadState.Loading
        try {
            val response = ApiClient.apiService.getMyRegistrationsRaw()
            if (generation != sessionGeneration) return
            if (!response.isSuccessful) {
                if (!silent) _registrations.value = LoadState.Error(ResponseParsers.errorMessage(response))
                return
            }
            val list = ResponseParsers.parseList(ResponseParsers.bodyString(response), Registration::class.java)
            if (generation != sessionGeneration) return
            _registrations.value = LoadState.Ready(list)
        } catch (exception: IOException) {
            if (generation == sessionGeneration && !silent) {
                _registrations.value = LoadState.Error("Sin conexión con el servidor")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.e(TAG_DASH, "Error inesperado cargando inscripciones", exception)
            if (generation == sessionGeneration && !silent) {
                _registrations.value = LoadState.Error("No se pudieron cargar tus inscripciones. Intentá de nuevo.")
            }
        }
    }

    fun enroll(tournament: Tournament) {
        // Uses the effective ID, the server one first and then the session one.
        if (freefireId.isNullOrBlank()) {
            _enrollState.value = EnrollUiState.Error("Tenés que cargar tu Free Fire ID en el Perfil para poder inscribirte.")
            return
        }
        _enrollState.value = EnrollUiState.Loading
        viewModelScope.launch {
            try {
                val response = ApiClient.apiService.registerToTournamentRaw(tournament.id)
                if (!response.isSuccessful) {
                    _enrollState.value = EnrollUiState.Error(
                        friendlyServerMessage(backendErrorMessage(HttpException(response)))
                            ?: ResponseParsers.errorMessage(response)
                    )
                    return@launch
                }
                // Success is set before the reloads, which run one after the other in this
                // coroutine.
                _enrollState.value = EnrollUiState.Success("Inscripción confirmada en ${tournament.name}")
                fetchRegistrations(silent = true)
                fetchTournaments(silent = true)
            } catch (exception: IOException) {
                _enrollState.value = EnrollUiState.Error("Sin conexión con el servidor")
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e(TAG_DASH, "Error inesperado inscribiendo al torneo", exception)
                _enrollState.value = EnrollUiState.Error("No se pudo completar la inscripción. Intentá de nuevo.")
            }
        }
    }

    fun clearEnrollState() { _enrollState.value = EnrollUiState.Idle }

    // ─── Avisos (notificaciones) ────────────────────────────────────────────────────────────

    /**
     * Lee un elemento de la lista de avisos y lo devuelve como [AppNotification].
     * Devuelve null solo si el ítem no es un objeto con un `id` numérico usable (sin el `id`
     * no hay forma de marcarlo como leído después). El resto de los campos se tolera faltante
     * o mal formado; un `title` ausente o vacío cae a "Aviso".
     */
    internal fun parseNotification(element: JsonElement): AppNotification? {
        // Non-object items are skipped.
        if (!element.isJsonObject) return null
        val json = element.asJsonObject
        // A missing id, or one Gson cannot read as an int, drops the item. A numeric string such
        // as "12" is accepted by asInt.
        val id = json.get("id")?.let { idElement -> runCatching { idElement.asInt }.getOrNull() } ?: return null
        val title = runCatching { json.get("title")?.asString }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: "Aviso"
        val body = runCatching { json.get("body")?.asString }.getOrNull()
        val kind = runCatching { json.get("kind")?.asString }.getOrNull()
        val read = runCatching { json.get("read")?.asBoolean }.getOrNull() ?: false
        val createdAt = runCatching { json.get("created_at")?.asString }.getOrNull()
        val data = json.get("data")?.takeIf { !it.isJsonNull }
        return AppNotification(id, title, body, kind, read, createdAt, data)
    }

    fun loadNotifications(silent: Boolean = false, alert: Boolean = false) {
        if (!silent) _notifications.value = LoadState.Loading
        viewModelScope.launch { DashboardViewModelLoadNotifications(silent, this@DashboardViewModel, alert).execute() }
    }

    /**
     * Muestra una notificación del sistema para el aviso más nuevo si es posterior al último
     * procesado. En la primera carga solo se registra el id, sin sonar.
     */
    internal fun trackAndAlertNewNotifications(list: List<AppNotification>, alert: Boolean) {
        // Only the highest id is considered. A mark of 0 means nothing has been seen yet, so the
        // first load only records the id. Example: mark 40, list holding 41 and 42 unread, alert
        // on: only 42 is shown, and 42 becomes the mark. Passing the id as notificationId means
        // showing the same aviso again replaces the earlier notification.
        val newest = list.maxByOrNull { it.id } ?: return
        val isNew = newest.id > lastAlertedNotificationId
        if (alert && isNew && lastAlertedNotificationId > 0 && newest.read != true) {
            FenreNorNotifications.show(
                appContext, newest.title, newest.body.orEmpty(), notificationId = newest.id
            )
        }
        // Advanced even with alert off, so a later event does not alert on an aviso already
        // loaded.
        if (isNew) lastAlertedNotificationId = newest.id
    }

    fun markNotificationsRead() {
        // Optimistic; a failed server call is not rolled back.
        if (_unread.value == 0) return
        _unread.value = 0
        _notifications.value = (_notifications.value as? LoadState.Ready<List<AppNotification>>)?.data
            ?.let { list -> LoadState.Ready(list.map { it.copy(read = true) }) }
            ?: _notifications.value
        viewModelScope.launch { DashboardViewModelMarkNotificationsRead().execute() }
    }

    fun markNotificationRead(id: Int) {
        // The local update comes first. On server failure, a silent reload brings back the
        // server's state.
        val current = (_notifications.value as? LoadState.Ready<List<AppNotification>>)?.data ?: return
        val target = current.firstOrNull { it.id == id } ?: return
        if (target.read == true) return
        _notifications.value = LoadState.Ready(current.map { if (it.id == id) it.copy(read = true) else it })
        if (_unread.value > 0) _unread.value = _unread.value - 1
        viewModelScope.launch { DashboardViewModelMarkNotificationRead(id, this@DashboardViewModel).execute() }
    }

    fun dismissNotification(id: Int) {
        val current = (_notifications.value as? LoadState.Ready<List<AppNotification>>)?.data ?: return
        val target = current.firstOrNull { it.id == id } ?: return
        _notifications.value = LoadState.Ready(current.filter { it.id != id })
        // Unread only drops if the removed item was unread, and never below zero.
        if (target.read != true && _unread.value > 0) _unread.value = _unread.value - 1
        viewModelScope.launch { dismissNotificationOnServer(id) }
    }

    // ─── Ajustes públicos ───────────────────────────────────────────────────────────────────

    fun loadPublicSettings(force: Boolean = false) {
        // Without force, this is a no-op once settings are loaded.
        if (!force && _publicSettings.value != null) return
        viewModelScope.launch {
            try {
                val response = ApiClient.apiService.getPublicSettings()
                _publicSettings.value = response.settings
                // Called even when the apk info is null.
                ApkUpdater.ensureUpdate(appContext, response.settings?.apk)
            } catch (exception: CancellationException) {
                // Cancelada: no se loguea.
            } catch (exception: Exception) {
                Log.e(TAG_DASH, "Error cargando ajustes públicos", exception)
            }
        }
    }

    // ─── Tabla final ────────────────────────────────────────────────────────────────────────

    fun loadLeaderboard(tournamentId: Int) {
        // Loading is set before launch, so the previous tournament's table disappears at once.
        _leaderboard.value = LoadState.Loading
        viewModelScope.launch {
            fetchLeaderboard(tournamentId)
        }
    }

    internal suspend fun fetchLeaderboard(tournamentId: Int) {
        syncSessionState()
        val generation = sessionGeneration
        try {
            val response = ApiClient.apiService.getLeaderboard(tournamentId)
            if (generation != sessionGeneration) return
            _leaderboard.value = LoadState.Ready(response)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            if (generation == sessionGeneration) {
                _leaderboard.value = LoadState.Error("Sin conexión con el servidor")
            }
        } catch (exception: Exception) {
            Log.e(TAG_DASH, "Error inesperado cargando el ranking", exception)
            if (generation == sessionGeneration) {
                _leaderboard.value = LoadState.Error("No se pudo cargar la tabla final.")
            }
        }
    }

    // ─── Pagos y reservas ───────────────────────────────────────────────────────────────────

    fun uploadPaymentProof(registrationId: Int, uri: Uri) {
        // The path string only feeds log messages. The id also goes into the temp file name.
        _paymentUploadState.value = SaveUiState.Loading
        viewModelScope.launch {
            submitPaymentImage("registrations/$registrationId/payment", registrationId, uri) { part ->
                uploadPaymentProof(registrationId, part)
            }
        }
    }

    fun registerAndPay(tournamentId: Int, uri: Uri) {
        _paymentUploadState.value = SaveUiState.Loading
        viewModelScope.launch {
            submitPaymentImage("tournaments/$tournamentId/register-payment", tournamentId, uri, DashboardViewModelRegisterAndPayRequest(tournamentId))
        }
    }

    private fun submitPaymentImage(
        uri: Uri,
        logTarget: String,
        idForLog: Int,
        request: suspend (MultipartBody.Part) -> Response<ResponseBody>
    ) {
        _paymentUploadState.value = SaveUiState.Loading
        viewModelScope.launch {
            var prepared: PreparedResultImage? = null
            try {
                // Copying, decoding and compressing run on the IO dispatcher, off the main thread.
                val image = withContext(Dispatchers.IO) { prepareUploadImage("payment", idForLog, uri) }
                prepared = image
                val part = MultipartBody.Part.createFormData(
                    "image", image.file.name, image.file.asRequestBody(image.mime.toMediaTypeOrNull())
                )
                val response = retryTransientUpload { request(part) }
                if (!response.isSuccessful) {
                    _paymentUploadState.value = SaveUiState.Error(ResponseParsers.errorMessage(response))
                    return@launch
                }
                _paymentUploadState.value = SaveUiState.Success
                // Success is published before the silent registrations reload, so the UI does not
                // wait on it.
                fetchRegistrations(silent = true)
            } catch (exception: ImageInputException) {
                _paymentUploadState.value = SaveUiState.Error(exception.message ?: "No se pudo leer la imagen elegida")
            } catch (exception: IOException) {
                Log.w(TAG_DASH, "Subida del comprobante a $logTarget fallida", exception)
                _paymentUploadState.value = SaveUiState.Error("Sin conexión con el servidor")
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e(TAG_DASH, "Error inesperado subiendo el comprobante a $logTarget (id $idForLog)", exception)
                _paymentUploadState.value = SaveUiState.Error("No se pudo subir el comprobante. Intentá de nuevo.")
            } finally {
                prepared?.file?.delete()
                fileCleanup()
            }
        }
    }

    fun reserveSeat(tournamentId: Int) {
        // Ignores repeated calls while a reservation request is in flight.
        if (_seatReservation.value is LoadState.Loading) return
        _seatReservation.value = LoadState.Loading
        viewModelScope.launch(block = DashboardViewModelReserveSeat(tournamentId, this))
    }

    fun releaseSeat(tournamentId: Int) {
        // Optimistic. The reservation is cleared at once, the release result is ignored, and
        // tournaments reload either way.
        _seatReservation.value = LoadState.Ready(null)
        viewModelScope.launch {
            runCatching { ApiClient.apiService.releaseSeatRaw(tournamentId) }
            loadTournaments(silent = true)
        }
    }

    fun clearSeatReservation() { _seatReservation.value = LoadState.Ready(null) }

    // ─── Resultados ─────────────────────────────────────────────────────────────────────────

    fun uploadMatchResult(registrationId: Int, imageUri: Uri) {
        _resultUploadState.value = SaveUiState.Loading
        viewModelScope.launch { uploadMatchResultBody(registrationId, imageUri) }
    }

    /**
     * Copia la imagen elegida a un temporal en cacheDir y la normaliza a JPEG. Si no se puede
     * normalizar se envía el original, siempre que no supere [MAX_UPLOAD_BYTES]. Ante cualquier
     * error borra el temporal.
     */
    internal fun prepareUploadImage(prefix: String, registrationId: Int, uri: Uri): PreparedResultImage {
        // A missing or non-image type from the content resolver is treated as JPEG. The extension
        // ends up in the uploaded file name when the original is sent.
        val mime = appContext.contentResolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
        // The temp name begins with "result_" or "payment_", which is what fileCleanup matches. A
        // new prefix must keep that shape for stale files to be swept.
        val raw = File.createTempFile("${prefix}_raw_$registrationId.", ".$extension", appContext.cacheDir)
        try {
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw ImageInputException("No se pudo leer la imagen elegida")
            input.use { stream -> FileOutputStream(raw).use { output -> stream.copyTo(output) } }
            // An empty copy is rejected here so the user gets a specific message instead of a
            // failed decode.
            if (!raw.exists() || raw.length() == 0L) {
                throw ImageInputException("La imagen elegida está vacía. Elegí otra imagen.")
            }
            // A compression failure is not fatal. It is logged, and the original bytes are used
            // instead if they fit the size limit.
            val compressed = runCatching { compressUploadJpeg(prefix, registrationId, raw) }
                .onFailure { Log.w(TAG_DASH, "No se pudo normalizar la imagen; se envía el original", it) }
                .getOrNull()
            // On success the raw copy is deleted at once, and the JPEG becomes the only temp file
            // the caller must remove.
            if (compressed != null && compressed.length() > 0L) {
                raw.delete()
                return PreparedResultImage(compressed, "image/jpeg")
            }
            // The original is only sent if it fits in MAX_UPLOAD_BYTES (8 × 1024 × 1024 =
            // 8,388,608 bytes). A larger file is refused rather than uploaded.
            if (raw.length() > MAX_UPLOAD_BYTES) {
                throw ImageInputException("La imagen supera el límite de 8 MB. Elegí otra imagen.")
            }
            return PreparedResultImage(raw, mime)
        } catch (throwable: Throwable) {
            raw.delete()
            throw throwable
        }
    }

    /**
     * Reduce la imagen a [UPLOAD_MAX_DIMENSION] como máximo, aplica la rotación EXIF y la
     * comprime a JPEG bajando calidad (y luego tamaño) hasta entrar en [MAX_UPLOAD_BYTES].
     * Devuelve null si no se pudo decodificar o si quedaría demasiado chica.
     */
    @Throws(IOException::class)
    private fun compressUploadJpeg(prefix: String, registrationId: Int, source: File): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        // inJustDecodeBounds reads only the header. A non-positive size means the file could not
        // be decoded, and null makes the caller send the original.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Doubles the decode sample size until the longer side fits in 2048 px. For 4000x3000,
        // 4000/2 = 2000 fits, so it decodes at about 2000x1500. For 9000x6000, 9000/4 = 2250 is
        // too big, so it decodes at 1/8, about 1125x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > UPLOAD_MAX_DIMENSION) sampleSize *= 2
        val decoded = BitmapFactory.decodeFile(
            source.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return null

        var bitmap = applyExifRotation(source.absolutePath, decoded)
        // The loop above uses integer division, so for example 4097/2 = 2048 passes. This scale
        // catches a decoded side still above 2048, keeps the aspect ratio and leaves each side at
        // least 1 px.
        if (maxOf(bitmap.width, bitmap.height) > UPLOAD_MAX_DIMENSION) {
            val scale = UPLOAD_MAX_DIMENSION.toFloat() / maxOf(bitmap.width, bitmap.height)
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            )
        }

        val target = File.createTempFile("${prefix}_$registrationId.", ".jpg", appContext.cacheDir)
        // Quality steps down 90, 80, 70, 60, 50. If 50 is still over 8 MiB, the bitmap shrinks to
        // 3/4 per side and restarts at 85 (85, 75, 65, 55, 45). Example: 2048x1536 goes to
        // 1536x1152, 1152x864, 864x648, 648x486 and 486x364. The next step, 364x273, is under 320
        // and ends with null.
        var quality = 90
        while (true) {
            val buffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
            val bytes = buffer.toByteArray()
            if (bytes.isNotEmpty() && bytes.size <= MAX_UPLOAD_BYTES) {
                FileOutputStream(target).use { it.write(bytes) }
                return target
            }
            if (quality > 50) {
                quality -= 10
                continue
            }
            val width = bitmap.width * 3 / 4
            val height = bitmap.height * 3 / 4
            // Both sides must stay at least 320 px. When either would drop below that, the partial
            // file is removed, and null makes prepareUploadImage fall back to the original,
            // subject to the 8 MiB limit.
            if (width < 320 || height < 320) {
                target.delete()
                return null
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            quality = 85
        }
    }

    /**
     * Only the 90, 180 and 270 degree orientations are applied; any other value returns the bitmap
     * unchanged. A 90 or 270 turn swaps width and height.
     */
    private fun applyExifRotation(path: String, bitmap: Bitmap): Bitmap {
        val orientation = runCatching {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Ejecuta la subida y, ante un corte de red o un HTTP 5xx, la reintenta una sola vez tras
     * una breve espera.
     */
    @Throws(IOException::class)
    internal suspend fun <T> retryTransientUpload(block: suspend () -> Response<T>): Response<T> {
        var lastError: IOException? = null
        // Two attempts at most. Attempt 0 returns at once on success or on any code below 500, so
        // a 4xx is never retried. A 5xx or an IOException on attempt 0 waits 700 ms and tries
        // again, and attempt 1 returns or throws whatever it gets. The block is called again with
        // the same multipart part; a file-backed OkHttp body rereads the file on each write, so
        // the file has to stay on disk until this returns.
        repeat(2) { attempt ->
            try {
                val response = block()
                if (response.isSuccessful || response.code() < 500 || attempt == 1) return response
                Log.w(TAG_DASH, "Subida con HTTP ${response.code()}; reintentando una vez")
            } catch (exception: IOException) {
                lastError = exception
                if (attempt == 1) throw exception
                Log.w(TAG_DASH, "Subida interrumpida (${exception.message}); reintentando una vez")
            }
            delay(700L)
        }
        throw lastError ?: IOException("No se pudo completar la subida")
    }

    /** Borra de cacheDir los temporales de subidas con más de [TEMP_MAX_AGE_MS] de antigüedad. */
    internal fun fileCleanup() {
        // Only files older than 60 s are removed, so a concurrent upload's fresh temp file is left
        // alone.
        val now = System.currentTimeMillis()
        appContext.cacheDir.listFiles()
            ?.filter {
                (it.name.startsWith("result_") || it.name.startsWith("payment_")) &&
                    it.lastModified() < now - TEMP_MAX_AGE_MS
            }
            ?.forEach { it.delete() }
    }

    /** Error de la imagen elegida, con un mensaje listo para mostrar. */
    internal class ImageInputException(message: String) : IOException(message)

    /**
     * The file belongs to the caller, which deletes it in a finally block.
     */
    internal data class PreparedResultImage(val file: File, val mime: String)
}
