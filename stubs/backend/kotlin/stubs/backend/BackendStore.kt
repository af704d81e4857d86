// Stand-in: state of the backend's working replacement in stubs/ (MockWebServer REST + WebSocket).
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A refused request: HTTP [code] with {"ok":false,"error":message}. */
class ApiError(val code: Int, message: String) : Exception(message)

/**
 * State and rules of the backend replacement (stubs/): accounts, sessions, tournaments with their
 * seats and reservations, registrations, uploads, notifications and settings, all in memory and
 * loaded from backend-seed.json. [events] is told of every change the app hears about over the
 * WebSocket (a null player id means everyone).
 */
class BackendStore(
    seed: JsonObject,
    private val origin: String,
    private val events: (playerId: Int?, type: String, data: JsonObject) -> Unit,
) {
    class Account(
        val id: Int,
        var username: String,
        var email: String,
        var passwordHash: String?,
        val googleSub: String?,
        var freefireId: String? = null,
        var freefireRealName: String? = null,
        var avatarUrl: String? = null,
        var phone: String? = null,
        var cbu: String? = null,
        var alias: String? = null,
        var bankName: String? = null,
        var bankHolder: String? = null,
        var cuit: String? = null,
        var guideSeen: Boolean = false,
        var suspended: Boolean = false,
        val createdAt: Long = System.currentTimeMillis(),
    )

    class Tournament(
        val id: Int,
        val name: String,
        val entryFee: Double,
        val killReward: Double,
        val maxPlayers: Int,
        val startsAt: Long,
        val rules: String?,
        var status: String,
        var phase: String,
        var roomId: String?,
        var roomPassword: String?,
        val prizePool: Double?,
        val prizeText: String?,
        val bannerUrl: String?,
        val createdAt: Long,
    )

    class Registration(
        val id: Int,
        val tournamentId: Int,
        val playerId: Int,
        var paymentStatus: String,
        var paymentScreenshot: String? = null,
        var kills: Int = 0,
        var resultScreenshot: String? = null,
        var resultStatus: String = "pending",
        var payoutStatus: String = "pending",
    )

    class Reservation(val id: Int, val tournamentId: Int, val playerId: Int, val expiresAt: Long)

    class Notification(
        val id: Int,
        val playerId: Int,
        val title: String,
        val body: String,
        val kind: String,
        val data: JsonObject,
        var read: Boolean = false,
        var dismissed: Boolean = false,
        val createdAt: Long = System.currentTimeMillis(),
    )

    class ResetCode(val code: String, val expiresAt: Long)

    private val random = SecureRandom()
    private var nextId = 1
    val accounts = mutableListOf<Account>()
    val tournaments = mutableListOf<Tournament>()
    val registrations = mutableListOf<Registration>()
    private val reservations = mutableListOf<Reservation>()
    val notifications = mutableListOf<Notification>()
    private val announcements = JsonArray()
    private val sessions = mutableMapOf<String, Int>()
    private val resetCodes = mutableMapOf<String, ResetCode>()
    val deviceTokens = mutableMapOf<String, Int>()
    private val freefireNames = mutableMapOf<String, String>()
    val settings: JsonObject = seed.getAsJsonObject("settings").deepCopy()

    /** Uploaded screenshots: name to (content type, bytes); served back at /uploads/name. */
    val uploads = mutableMapOf<String, Pair<String, ByteArray>>()

    init {
        seed.getAsJsonObject("freefire_ids").entrySet().forEach { freefireNames[it.key] = it.value.asString }
        seed.getAsJsonArray("players").forEach { element ->
            val p = element.asJsonObject
            val account = createAccount(p.str("username")!!, p.str("email")!!, p.str("password"), null)
            p.str("freefire_id")?.let { setFreefireId(account, it) }
            account.guideSeen = true
        }
        seed.getAsJsonArray("announcements").forEach { element ->
            val a = element.asJsonObject
            announcements.add(JsonObject().apply {
                addProperty("id", nextId++)
                addProperty("title", a.str("title"))
                addProperty("image_url", a.str("image")?.let { origin + it })
            })
        }
        val now = System.currentTimeMillis()
        seed.getAsJsonArray("tournaments").forEach { element ->
            val t = element.asJsonObject
            val tournament = Tournament(
                id = nextId++,
                name = t.str("name")!!,
                entryFee = t.get("entry_fee").asDouble,
                killReward = t.get("kill_reward").asDouble,
                maxPlayers = t.get("max_players").asInt,
                startsAt = now + t.get("starts_in_minutes").asLong * 60_000L,
                rules = t.str("rules"),
                status = t.str("status")!!,
                phase = t.str("phase")!!,
                roomId = t.str("room_id"),
                roomPassword = t.str("room_password"),
                prizePool = t.get("prize_pool")?.asDouble,
                prizeText = t.str("prize_text"),
                bannerUrl = t.str("banner")?.let { origin + it },
                createdAt = now - 7 * 86_400_000L,
            )
            tournaments += tournament
            t.getAsJsonArray("results")?.forEach { r ->
                val result = r.asJsonObject
                val player = accounts.first { it.email == result.str("player") }
                registrations += Registration(
                    id = nextId++, tournamentId = tournament.id, playerId = player.id, paymentStatus = "approved",
                    paymentScreenshot = "$origin/uploads/seed-${tournament.id}-${player.id}.png",
                    kills = result.get("kills").asInt,
                    resultStatus = if (tournament.status == "finished") "reviewed" else "submitted",
                    payoutStatus = result.str("payout") ?: "pending",
                )
            }
        }
    }

    // ─── Accounts and sessions ─────────────────────────────────────────────────────────────────

    fun register(username: String?, email: String?, password: String?, freefireId: String?): JsonObject {
        if (email.isNullOrBlank() || password.isNullOrBlank()) throw ApiError(400, "Email y contraseña son obligatorios")
        if (findByEmail(email) != null) throw ApiError(409, "El email ya está registrado")
        val account = createAccount(username?.takeIf { it.isNotBlank() } ?: email.substringBefore("@"), email, password, null)
        freefireId?.takeIf { it.isNotBlank() }?.let { setFreefireId(account, it) }
        return session(account)
    }

    fun login(email: String?, password: String?): JsonObject {
        val account = findByEmail(email.orEmpty())
        if (account?.passwordHash == null || account.passwordHash != hash(account.id, password.orEmpty())) {
            throw ApiError(401, "Email o contraseña incorrectos")
        }
        if (account.suspended) throw ApiError(403, "Cuenta suspendida")
        return session(account)
    }

    /** Google sign-in: [claims] are those of an ID token already checked by the server. */
    fun loginWithGoogle(claims: JsonObject): JsonObject {
        val sub = claims.str("sub") ?: throw ApiError(401, "Token de Google inválido")
        val email = claims.str("email") ?: throw ApiError(401, "Token de Google sin email")
        val account = accounts.firstOrNull { it.googleSub == sub }
            ?: findByEmail(email)
            ?: createAccount(claims.str("name") ?: email.substringBefore("@"), email, null, sub)
        if (account.suspended) throw ApiError(403, "Cuenta suspendida")
        return session(account)
    }

    /** Issues a reset code and "mails" it by writing it to the server's log. */
    fun forgotPassword(email: String?, log: (String) -> Unit) {
        val account = findByEmail(email.orEmpty()) ?: return
        val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
        resetCodes[account.email] = ResetCode(code, System.currentTimeMillis() + 15 * 60_000L)
        log("reset code for ${account.email}: $code")
    }

    fun resetPassword(email: String?, code: String?, newPassword: String?) {
        val account = findByEmail(email.orEmpty())
        val issued = account?.let { resetCodes[it.email] }
        if (account == null || issued == null || issued.code != code || issued.expiresAt < System.currentTimeMillis()) {
            throw ApiError(400, "El código es inválido o venció")
        }
        if (newPassword.isNullOrBlank()) throw ApiError(400, "La contraseña es obligatoria")
        account.passwordHash = hash(account.id, newPassword)
        resetCodes.remove(account.email)
    }

    fun changePassword(account: Account, current: String?, new: String?) {
        if (account.passwordHash != hash(account.id, current.orEmpty())) throw ApiError(401, "La contraseña actual es incorrecta")
        if (new.isNullOrBlank()) throw ApiError(400, "La contraseña nueva es obligatoria")
        account.passwordHash = hash(account.id, new)
    }

    /** The account behind a bearer token; 401 "token invalido" when there is none, 403 when suspended. */
    fun authenticate(token: String?): Account {
        val account = token?.let { sessions[it] }?.let { id -> accounts.firstOrNull { it.id == id } }
            ?: throw ApiError(401, "Token invalido o expirado")
        if (account.suspended) throw ApiError(403, "Cuenta suspendida")
        return account
    }

    fun playerIdForToken(token: String?): Int? = token?.let { sessions[it] }

    fun updateProfile(account: Account, body: JsonObject): JsonObject {
        body.str("email")?.let { email ->
            if (findByEmail(email)?.let { it.id != account.id } == true) throw ApiError(409, "El email ya está en uso")
            if (email.isNotBlank()) account.email = email.trim()
        }
        body.str("username")?.takeIf { it.isNotBlank() }?.let { account.username = it.trim() }
        if (body.has("freefire_id") && !body.get("freefire_id").isJsonNull) {
            val ff = body.str("freefire_id").orEmpty().trim()
            if (ff.isEmpty()) {
                account.freefireId = null
                account.freefireRealName = null
            } else {
                setFreefireId(account, ff)
            }
        }
        body.str("avatar_url")?.let { account.avatarUrl = it }
        body.str("phone")?.let { account.phone = it }
        body.str("cbu")?.let { account.cbu = it }
        body.str("alias")?.let { account.alias = it }
        body.str("bank_name")?.let { account.bankName = it }
        body.str("bank_holder")?.let { account.bankHolder = it }
        body.str("cuit")?.let { account.cuit = it }
        return playerJson(account)
    }

    /** Looks the id up in the game (the stand-in table); with [save], keeps it on the account. */
    fun validateFreefire(account: Account, freefireId: String?, save: Boolean): JsonObject {
        val id = freefireId?.trim().orEmpty()
        val name = freefireNames[id]
        if (name != null && save) setFreefireId(account, id)
        return JsonObject().apply {
            addProperty("valid", name != null)
            addProperty("verified", name != null)
            addProperty("name", name)
            addProperty("real_name", name)
            addProperty("uid", id)
            addProperty("source", "game")
            addProperty("reason", if (name == null) "No existe una cuenta de Free Fire con ese ID" else null)
        }
    }

    fun markGuideSeen(account: Account) {
        account.guideSeen = true
    }

    // ─── Tournaments, seats and registrations ──────────────────────────────────────────────────

    fun tournamentsJson(statuses: List<String>, viewer: Account?): JsonArray = JsonArray().apply {
        tournaments.filter { statuses.isEmpty() || it.status in statuses }.forEach { add(tournamentJson(it, viewer)) }
    }

    fun tournament(id: Int): Tournament = tournaments.firstOrNull { it.id == id } ?: throw ApiError(404, "Torneo no encontrado")

    fun reserve(account: Account, tournamentId: Int): JsonObject {
        val tournament = tournament(tournamentId)
        requireOpen(tournament)
        val registration = registrationOf(account, tournament)
        if (registration != null && registration.paymentStatus in setOf("approved", "submitted")) {
            throw ApiError(409, "Ya estás inscripto en este torneo")
        }
        dropExpiredReservations()
        val reservation = reservations.firstOrNull { it.tournamentId == tournamentId && it.playerId == account.id }
            ?: run {
                if (registration == null && spotsLeft(tournament) <= 0) throw ApiError(409, "No quedan cupos disponibles")
                Reservation(nextId++, tournamentId, account.id, System.currentTimeMillis() + RESERVATION_MS)
                    .also { reservations += it; events(null, "tournament:updated", idData(tournamentId)) }
            }
        return JsonObject().apply {
            addProperty("id", reservation.id)
            addProperty("tournament_id", tournamentId)
            addProperty("expires_at", iso(reservation.expiresAt))
            addProperty("remaining_seconds", ((reservation.expiresAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0))
        }
    }

    fun release(account: Account, tournamentId: Int) {
        if (reservations.removeAll { it.tournamentId == tournamentId && it.playerId == account.id }) {
            events(null, "tournament:updated", idData(tournamentId))
        }
    }

    /** Free tournaments: registered and confirmed at once. */
    fun registerFree(account: Account, tournamentId: Int): JsonObject {
        val tournament = tournament(tournamentId)
        requireOpen(tournament)
        if (tournament.entryFee > 0) throw ApiError(400, "Este torneo requiere pago: subí el comprobante")
        if (account.freefireId.isNullOrBlank()) throw ApiError(400, "Cargá tu Free Fire ID en el Perfil para inscribirte")
        if (registrationOf(account, tournament) != null) throw ApiError(409, "Ya estás inscripto en este torneo")
        if (spotsLeft(tournament) <= 0) throw ApiError(409, "No quedan cupos disponibles")
        val registration = Registration(nextId++, tournamentId, account.id, paymentStatus = "approved")
        registrations += registration
        notify(account.id, "Inscripción confirmada", "Ya estás inscripto en ${tournament.name}.", "registration",
            tournamentData(tournament, "tournament"))
        events(account.id, "registration:created", idData(registration.id))
        events(null, "tournament:updated", idData(tournamentId))
        return registrationJson(registration)
    }

    /** Paid tournaments: the registration starts with its payment proof, pending review. */
    fun registerWithPayment(account: Account, tournamentId: Int, screenshotUrl: String): JsonObject {
        val tournament = tournament(tournamentId)
        if (tournament.entryFee <= 0) throw ApiError(400, "Este torneo es gratuito")
        var registration = registrationOf(account, tournament)
        if (registration != null && registration.paymentStatus in setOf("approved", "submitted")) {
            throw ApiError(409, "Ya estás inscripto en este torneo")
        }
        dropExpiredReservations()
        val held = reservations.any { it.tournamentId == tournamentId && it.playerId == account.id }
        if (registration == null) {
            requireOpen(tournament)
            if (!held && spotsLeft(tournament) <= 0) throw ApiError(409, "No quedan cupos disponibles")
            registration = Registration(nextId++, tournamentId, account.id, paymentStatus = "pending").also { registrations += it }
        }
        reservations.removeAll { it.tournamentId == tournamentId && it.playerId == account.id }
        registration.paymentStatus = "submitted"
        registration.paymentScreenshot = screenshotUrl
        notify(account.id, "Comprobante recibido", "Revisamos tu pago de ${tournament.name} y te avisamos.", "payment",
            tournamentData(tournament, "payment"))
        events(account.id, "registration:created", idData(registration.id))
        events(null, "tournament:updated", idData(tournamentId))
        return registrationJson(registration)
    }

    fun uploadPayment(account: Account, registrationId: Int, screenshotUrl: String): JsonObject {
        val registration = ownRegistration(account, registrationId)
        if (registration.paymentStatus !in setOf("pending", "rejected")) throw ApiError(409, "Este pago ya fue enviado")
        registration.paymentStatus = "submitted"
        registration.paymentScreenshot = screenshotUrl
        events(account.id, "registration:updated", idData(registration.id))
        return registrationJson(registration)
    }

    fun uploadResult(account: Account, registrationId: Int, screenshotUrl: String): JsonObject {
        val registration = ownRegistration(account, registrationId)
        val tournament = tournament(registration.tournamentId)
        if (registration.paymentStatus != "approved") throw ApiError(409, "Tu pago todavía no fue aprobado")
        if (tournament.phase != "settling") throw ApiError(409, "El torneo no está recibiendo resultados")
        if (registration.resultStatus == "reviewed") throw ApiError(409, "Tu resultado ya fue validado")
        registration.resultScreenshot = screenshotUrl
        registration.resultStatus = "submitted"
        events(account.id, "result:submitted", idData(registration.id))
        return registrationJson(registration)
    }

    fun registrationsJson(account: Account): JsonArray = JsonArray().apply {
        registrations.filter { it.playerId == account.id }.forEach { add(registrationJson(it)) }
    }

    /** Ranking of the confirmed players, by kills; earnings are kills × the kill reward. */
    fun leaderboard(account: Account, tournamentId: Int): JsonObject {
        val tournament = tournament(tournamentId)
        val rows = registrations.filter { it.tournamentId == tournamentId && it.paymentStatus == "approved" }
            .sortedWith(compareByDescending<Registration> { it.kills }.thenBy { it.id })
        return JsonObject().apply {
            add("tournament", JsonObject().apply {
                addProperty("id", tournament.id)
                addProperty("name", tournament.name)
                addProperty("phase", tournament.phase)
                addProperty("kill_reward", tournament.killReward)
            })
            addProperty("finished", tournament.status == "finished")
            addProperty("total_players", rows.size)
            add("leaderboard", JsonArray().apply {
                rows.forEachIndexed { index, registration ->
                    val player = accounts.first { it.id == registration.playerId }
                    add(JsonObject().apply {
                        addProperty("position", index + 1)
                        addProperty("registration_id", registration.id)
                        addProperty("is_me", player.id == account.id)
                        addProperty("freefire_id", player.freefireId)
                        addProperty("nickname", player.freefireRealName)
                        addProperty("username", player.username)
                        addProperty("kills", registration.kills)
                        addProperty("earnings", registration.kills * tournament.killReward)
                        addProperty("payment_status", registration.paymentStatus)
                        addProperty("payout_status", registration.payoutStatus)
                        addProperty("result_status", registration.resultStatus)
                        addProperty("payment_screenshot", registration.paymentScreenshot)
                        addProperty("payment_label", "Pago aprobado")
                        addProperty("payout_label", if (registration.payoutStatus == "paid") "Premio pagado" else "Premio pendiente")
                    })
                }
            })
        }
    }

    // ─── Notifications and devices ─────────────────────────────────────────────────────────────

    fun notificationsJson(account: Account): JsonObject = JsonObject().apply {
        add("notifications", JsonArray().apply {
            visibleNotifications(account).sortedByDescending { it.id }.forEach { n ->
                add(JsonObject().apply {
                    addProperty("id", n.id)
                    addProperty("title", n.title)
                    addProperty("body", n.body)
                    addProperty("kind", n.kind)
                    addProperty("read", n.read)
                    addProperty("created_at", iso(n.createdAt))
                    add("data", n.data)
                })
            }
        })
        addProperty("unread", unread(account))
    }

    /** Marks [ids] read, or every notification when null; returns the unread count left. */
    fun markRead(account: Account, ids: List<Int>?): Int {
        visibleNotifications(account).filter { ids == null || it.id in ids }.forEach { it.read = true }
        return unread(account)
    }

    fun dismiss(account: Account, id: Int): Int {
        val notification = visibleNotifications(account).firstOrNull { it.id == id } ?: throw ApiError(404, "Aviso no encontrado")
        notification.dismissed = true
        events(account.id, "notification:dismissed", idData(id))
        return unread(account)
    }

    fun registerDevice(account: Account, token: String?) {
        if (token.isNullOrBlank()) throw ApiError(400, "Falta el token del dispositivo")
        deviceTokens[token] = account.id
    }

    fun unregisterDevice(account: Account, token: String?) {
        if (deviceTokens[token] == account.id) deviceTokens.remove(token)
    }

    // ─── What an organizer does from the admin side ────────────────────────────────────────────

    fun notify(playerId: Int, title: String, body: String, kind: String, data: JsonObject) {
        val notification = Notification(nextId++, playerId, title, body, kind, data)
        notifications += notification
        events(playerId, "notification:new", idData(notification.id))
    }

    fun setTournamentStage(tournamentId: Int, status: String, phase: String) {
        val tournament = tournament(tournamentId)
        tournament.status = status
        tournament.phase = phase
        events(null, "tournament:status", idData(tournamentId))
    }

    // ─── JSON ──────────────────────────────────────────────────────────────────────────────────

    fun playerJson(account: Account): JsonObject = JsonObject().apply {
        addProperty("id", account.id)
        addProperty("username", account.username)
        addProperty("email", account.email)
        addProperty("avatar_url", account.avatarUrl)
        addProperty("freefire_id", account.freefireId)
        addProperty("freefire_real_name", account.freefireRealName)
        addProperty("phone", account.phone)
        addProperty("created_at", iso(account.createdAt))
        addProperty("cbu", account.cbu)
        addProperty("alias", account.alias)
        addProperty("bank_name", account.bankName)
        addProperty("bank_holder", account.bankHolder)
        addProperty("cuit", account.cuit)
        addProperty("guide_seen", account.guideSeen)
    }

    fun tournamentJson(tournament: Tournament, viewer: Account?): JsonObject = JsonObject().apply {
        val closes = tournament.startsAt - REGISTRATION_CLOSES_BEFORE_MS
        val now = System.currentTimeMillis()
        val confirmed = viewer?.let { registrationOf(it, tournament) }?.paymentStatus == "approved"
        addProperty("id", tournament.id)
        addProperty("name", tournament.name)
        addProperty("entry_fee", tournament.entryFee)
        addProperty("kill_reward", tournament.killReward)
        addProperty("max_players", tournament.maxPlayers)
        addProperty("start_time", iso(tournament.startsAt))
        addProperty("starts_at_ms", tournament.startsAt)
        addProperty("rules", tournament.rules)
        addProperty("status", tournament.status)
        addProperty("phase", tournament.phase)
        // The room is shown only to confirmed players.
        addProperty("room_id", tournament.roomId.takeIf { confirmed })
        addProperty("room_password", tournament.roomPassword.takeIf { confirmed })
        addProperty("prize_pool", tournament.prizePool)
        addProperty("prize_text", tournament.prizeText)
        addProperty("banner_url", tournament.bannerUrl)
        addProperty("created_at", iso(tournament.createdAt))
        addProperty("registered", registeredCount(tournament))
        addProperty("spots_left", spotsLeft(tournament))
        addProperty("registration_open", isOpen(tournament))
        addProperty("registration_closes_ms", closes)
        addProperty("registration_closes_at", iso(closes))
        addProperty("registration_ms_remaining", (closes - now).coerceAtLeast(0))
    }

    fun registrationJson(registration: Registration): JsonObject = JsonObject().apply {
        val tournament = tournament(registration.tournamentId)
        val player = accounts.first { it.id == registration.playerId }
        addProperty("id", registration.id)
        addProperty("tournament_id", registration.tournamentId)
        addProperty("player_id", registration.playerId)
        addProperty("payment_status", registration.paymentStatus)
        addProperty("payment_screenshot", registration.paymentScreenshot)
        add("payment_ref", JsonNull.INSTANCE)
        addProperty("kills_count", registration.kills)
        addProperty("earnings", registration.kills * tournament.killReward)
        addProperty("result_screenshot", registration.resultScreenshot)
        addProperty("result_status", registration.resultStatus)
        addProperty("payout_status", registration.payoutStatus)
        add("payout_screenshot", JsonNull.INSTANCE)
        add("payout_ref", JsonNull.INSTANCE)
        addProperty("cbu", player.cbu)
        add("notes", JsonNull.INSTANCE)
        addProperty("room_id", tournament.roomId.takeIf { registration.paymentStatus == "approved" })
        addProperty("room_password", tournament.roomPassword.takeIf { registration.paymentStatus == "approved" })
        addProperty("tournament_name", tournament.name)
        addProperty("tournament_status", tournament.status)
    }

    fun announcementsJson(): JsonArray = announcements.deepCopy()

    // ─── Helpers ───────────────────────────────────────────────────────────────────────────────

    fun findByEmail(email: String): Account? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun createAccount(username: String, email: String, password: String?, googleSub: String?): Account {
        val id = nextId++
        return Account(id, username, email.trim(), password?.let { hash(id, it) }, googleSub).also { accounts += it }
    }

    private fun setFreefireId(account: Account, freefireId: String) {
        account.freefireId = freefireId
        account.freefireRealName = freefireNames[freefireId]
    }

    private fun session(account: Account): JsonObject {
        val token = (1..32).map { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] }.joinToString("")
        sessions[token] = account.id
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("token", token)
            add("player", playerJson(account))
        }
    }

    private fun hash(salt: Int, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun registrationOf(account: Account, tournament: Tournament) =
        registrations.firstOrNull { it.tournamentId == tournament.id && it.playerId == account.id }

    private fun ownRegistration(account: Account, id: Int) =
        registrations.firstOrNull { it.id == id && it.playerId == account.id } ?: throw ApiError(404, "Inscripción no encontrada")

    private fun registeredCount(tournament: Tournament) =
        registrations.count { it.tournamentId == tournament.id && it.paymentStatus != "rejected" }

    private fun spotsLeft(tournament: Tournament): Int {
        val now = System.currentTimeMillis()
        val held = reservations.count { it.tournamentId == tournament.id && it.expiresAt > now }
        return (tournament.maxPlayers - registeredCount(tournament) - held).coerceAtLeast(0)
    }

    private fun isOpen(tournament: Tournament) = settings.get("registration_open")?.asBoolean != false &&
        tournament.status == "active" && System.currentTimeMillis() < tournament.startsAt - REGISTRATION_CLOSES_BEFORE_MS

    private fun requireOpen(tournament: Tournament) {
        if (!isOpen(tournament)) throw ApiError(409, "Las inscripciones de este torneo están cerradas")
    }

    private fun dropExpiredReservations() {
        val now = System.currentTimeMillis()
        reservations.removeAll { it.expiresAt <= now }
    }

    private fun visibleNotifications(account: Account) = notifications.filter { it.playerId == account.id && !it.dismissed }

    private fun unread(account: Account) = visibleNotifications(account).count { !it.read }

    private fun tournamentData(tournament: Tournament, type: String) = JsonObject().apply {
        addProperty("type", type)
        addProperty("tournament_id", tournament.id.toString())
    }

    private fun idData(id: Int) = JsonObject().apply { addProperty("id", id) }

    companion object {
        const val RESERVATION_MS = 10 * 60_000L
        const val REGISTRATION_CLOSES_BEFORE_MS = 10 * 60_000L
        private const val TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"

        fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

        fun parse(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
    }
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
