/*
 * Serves REST routes under /api/, a WebSocket at /ws, bundled files under /media/ and uploaded
 * screenshots under /uploads/, all from one MockWebServer on 127.0.0.1. A queued answer in
 * scripted for the same method and path is returned first; otherwise /api/ calls run inside a lock
 * on this server against the in-memory BackendStore, and an ApiError becomes a JSON error body
 * with its code. start builds the server only once, sets the fenrenor.backend property and resets
 * everything to the seed.
 */
package stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Working replacement (stubs/) of the FenreNor backend, REST under /api/ and the WebSocket at /ws,
 * which can't be had here. It runs on okhttp's MockWebServer at 127.0.0.1 and answers the
 * endpoints that ApiService, RealtimeClient, NotificationSoundSync and ApkUpdater reach, from the
 * state in [store] (see [BackendStore]). [start] points the app at it through the system property
 * `fenrenor.backend` that ApiClient reads.
 */
class BackendServer private constructor(private val server: MockWebServer) {

    val origin: String = "http://127.0.0.1:${server.port}"

    /** Every line the server writes to its log (reset codes included). */
    val log = CopyOnWriteArrayList<String>()

    /** Paths of the requests served, in order (method + path). */
    val requests = CopyOnWriteArrayList<String>()

    /**
     * Answers to give instead of the normal ones, in order, keyed by "METHOD /path" (faults such as a
     * 503 or a dropped connection, for tests).
     */
    val scripted = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentLinkedQueue<MockResponse>>()

    fun script(key: String, vararg answers: MockResponse) {
        scripted.getOrPut(key) { java.util.concurrent.ConcurrentLinkedQueue() }.addAll(answers)
    }

    private class Socket(val socket: WebSocket, val playerId: Int?)

    private val sockets = CopyOnWriteArrayList<Socket>()

    lateinit var store: BackendStore
        private set

    /** Back to the seed: fresh accounts, tournaments and notifications; sockets closed. */
    fun reset() = synchronized(this) {
        sockets.forEach { it.socket.close(1001, "reset") }
        sockets.clear()
        requests.clear()
        scripted.clear()
        log.clear()
        val seed = BackendStore.parse(resource("backend-seed.json").toString(Charsets.UTF_8))
        store = BackendStore(seed, origin) { playerId, type, data -> publish(playerId, type, data) }
    }

    fun writeLog(line: String) {
        log += line
        println("[backend] $line")
    }

    /** Sends an event to the player's sockets, or to every socket when [playerId] is null. */
    fun publish(playerId: Int?, type: String, data: JsonObject) {
        send(playerId, JsonObject().apply {
            addProperty("type", type)
            add("data", data)
            addProperty("serverTime", System.currentTimeMillis())
        }.toString())
    }

    /** Sends [text] as it is over the WebSocket. */
    fun send(playerId: Int?, text: String) {
        sockets.filter { playerId == null || it.playerId == playerId }.forEach { it.socket.send(text) }
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return json(404, error("Ruta desconocida"))
            val path = url.encodedPath.replace(Regex("/+"), "/")
            requests += "${request.method} $path"
            scripted["${request.method} $path"]?.poll()?.let { return it }
            if (path == "/ws") return webSocket(url.queryParameter("token") ?: bearer(request))
            if (path.startsWith("/media/")) return file(resourceOrNull(path.removePrefix("/")), path)
            if (path.startsWith("/uploads/")) {
                return synchronized(this@BackendServer) { store.uploads[path.removePrefix("/uploads/")] }
                    ?.let { (type, bytes) -> MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes)) }
                    ?: json(404, error("Archivo no encontrado"))
            }
            if (path == "/download-apk") {
                return MockResponse().setHeader("Content-Type", "text/html")
                    .setBody("<html><body><a href=\"/media/fenrenor-1.13-test.apk\">Descargar FenreNor</a></body></html>")
            }
            if (!path.startsWith("/api/")) return json(404, error("Ruta desconocida"))
            return try {
                synchronized(this@BackendServer) { api(request, path.removePrefix("/api/").trimEnd('/').split("/")) }
            } catch (e: ApiError) {
                json(e.code, error(e.message.orEmpty()))
            }
        }
    }

    private fun api(request: RecordedRequest, p: List<String>): MockResponse {
        val method = request.method
        val body by lazy { request.body.clone().readUtf8().takeIf { it.isNotBlank() }?.let(BackendStore::parse) ?: JsonObject() }
        val s = store
        // Public routes first.
        when {
            method == "POST" && p == listOf("auth", "register") ->
                return json(200, s.register(body.str("username"), body.str("email"), body.str("password"), body.str("freefire_id")))
            method == "POST" && p == listOf("auth", "login") -> return json(200, s.login(body.str("email"), body.str("password")))
            method == "POST" && p == listOf("auth", "google") -> return json(200, s.loginWithGoogle(verifyGoogleToken(body.str("id_token"))))
            method == "POST" && p == listOf("auth", "forgot-password") -> {
                s.forgotPassword(body.str("email"), ::writeLog)
                return json(200, ok("Si el correo existe, te enviamos un código."))
            }
            method == "POST" && p == listOf("auth", "reset-password") -> {
                s.resetPassword(body.str("email"), body.str("code"), body.str("new_password"))
                return json(200, ok("Contraseña actualizada. Ya podés iniciar sesión."))
            }
            method == "GET" && p == listOf("settings") -> return json(200, JsonObject().apply { add("settings", s.settings) })
            method == "GET" && p == listOf("announcements") ->
                return json(200, JsonObject().apply { add("announcements", s.announcementsJson()) })
            method == "GET" && p.size == 2 && p[0] == "public" && p[1] == "tournaments" -> {
                val statuses = request.requestUrl?.queryParameter("status")?.split(",")?.filter { it.isNotBlank() }.orEmpty()
                val viewer = runCatching { s.authenticate(bearer(request)) }.getOrNull()
                return json(200, JsonObject().apply { add("tournaments", s.tournamentsJson(statuses, viewer)) })
            }
            method == "GET" && p.size == 3 && p[0] == "public" && p[1] == "tournaments" -> {
                val viewer = runCatching { s.authenticate(bearer(request)) }.getOrNull()
                return json(200, JsonObject().apply { add("tournament", s.tournamentJson(s.tournament(p[2].toInt()), viewer)) })
            }
        }
        val account = s.authenticate(bearer(request))
        return when {
            method == "POST" && p == listOf("auth", "change-password") -> {
                s.changePassword(account, body.str("current_password"), body.str("new_password"))
                json(200, ok("Contraseña actualizada"))
            }
            method == "GET" && p == listOf("player", "me") -> json(200, JsonObject().apply { add("player", s.playerJson(account)) })
            method == "PATCH" && p == listOf("player", "me") -> json(200, okWith("player", s.updateProfile(account, body)))
            method == "POST" && p == listOf("player", "validate-freefire") -> {
                val save = body.get("save")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                json(200, okWith("validation", s.validateFreefire(account, body.str("freefire_id"), save)))
            }
            method == "POST" && p == listOf("player", "guide-seen") -> {
                s.markGuideSeen(account)
                json(200, ok("Guía vista"))
            }
            method == "GET" && p == listOf("player", "registrations") ->
                json(200, JsonObject().apply { add("registrations", s.registrationsJson(account)) })
            method == "GET" && p == listOf("player", "notifications") -> json(200, s.notificationsJson(account))
            method == "POST" && p == listOf("player", "notifications", "read") -> {
                val ids = body.get("ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map(JsonElement::getAsInt)
                json(200, JsonObject().apply { addProperty("unread", s.markRead(account, ids)) })
            }
            method == "DELETE" && p.size == 3 && p[0] == "player" && p[1] == "notifications" ->
                json(200, ok("Aviso borrado").apply { addProperty("unread", s.dismiss(account, p[2].toInt())) })
            method == "POST" && p == listOf("player", "device-token") -> {
                s.registerDevice(account, body.str("token"))
                // This replacement can't send pushes through Firebase.
                json(200, ok("Dispositivo registrado").apply { addProperty("fcm", false) })
            }
            method == "DELETE" && p == listOf("player", "device-token") -> {
                s.unregisterDevice(account, body.str("token"))
                json(200, ok("Dispositivo dado de baja"))
            }
            p.size == 4 && p[0] == "player" && p[1] == "tournaments" -> {
                val id = p[2].toInt()
                when {
                    method == "POST" && p[3] == "reserve" -> json(200, okWith("reservation", s.reserve(account, id)))
                    method == "DELETE" && p[3] == "reserve" -> { s.release(account, id); json(200, ok("Cupo liberado")) }
                    method == "POST" && p[3] == "register" -> json(200, okWith("registration", s.registerFree(account, id)))
                    method == "POST" && p[3] == "register-payment" ->
                        json(200, okWith("registration", s.registerWithPayment(account, id, upload(request, "payment"))))
                    method == "GET" && p[3] == "leaderboard" -> json(200, s.leaderboard(account, id))
                    else -> json(404, error("Ruta desconocida"))
                }
            }
            method == "POST" && p.size == 4 && p[0] == "player" && p[1] == "registrations" -> when (p[3]) {
                "payment" -> json(200, okWith("registration", s.uploadPayment(account, p[2].toInt(), upload(request, "payment"))))
                "result" -> json(200, okWith("registration", s.uploadResult(account, p[2].toInt(), upload(request, "result"))))
                else -> json(404, error("Ruta desconocida"))
            }
            else -> json(404, error("Ruta desconocida"))
        }
    }

    /** Stores the multipart part named "screenshot" and returns the URL it is served back at. */
    private fun upload(request: RecordedRequest, prefix: String): String {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "Se esperaba un formulario multipart")
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if (!disposition.contains("name=\"screenshot\"")) continue
                val bytes = part.body.readByteArray()
                if (bytes.isEmpty()) throw ApiError(400, "La imagen llegó vacía")
                val type = part.headers["Content-Type"] ?: "application/octet-stream"
                val name = "$prefix-${store.uploads.size + 1}.${if (type.endsWith("png")) "png" else "jpg"}"
                store.uploads[name] = type to bytes
                writeLog("stored upload $name (${bytes.size} bytes)")
                return "$origin/uploads/$name"
            }
        }
        throw ApiError(400, "Falta la imagen (campo screenshot)")
    }

    /** Checks the stand-in Google account's ID token: signature, audience and expiry. */
    private fun verifyGoogleToken(token: String?): JsonObject {
        val parts = token?.split(".")?.takeIf { it.size == 3 } ?: throw ApiError(401, "Token de Google inválido")
        // Real Google ID tokens are RS256 JWTs signed with Google's published public keys, and
        // their iss claim is also checked. This stub accepts only tokens signed with HMAC-SHA256
        // under the shared GOOGLE_SIGNING_KEY. It ignores the header's alg, checks only aud and
        // exp, and treats a missing exp as already expired.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(GOOGLE_SIGNING_KEY.toByteArray(), "HmacSHA256")) }
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()))
        if (expected != parts[2]) throw ApiError(401, "Token de Google inválido")
        val claims = BackendStore.parse(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.str("aud") != GOOGLE_CLIENT_ID) throw ApiError(401, "Token de Google para otra aplicación")
        if ((claims.get("exp")?.asLong ?: 0L) * 1000 < System.currentTimeMillis()) throw ApiError(401, "Token de Google vencido")
        return claims
    }

    private fun webSocket(token: String?): MockResponse {
        val playerId = synchronized(this) { store.playerIdForToken(token) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += Socket(webSocket, playerId)
                webSocket.send(JsonObject().apply {
                    addProperty("type", "connection:ready")
                    addProperty("serverTime", System.currentTimeMillis())
                }.toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.removeAll { it.socket == webSocket }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.removeAll { it.socket == webSocket }
            }
        })
    }

    private fun file(bytes: ByteArray?, path: String): MockResponse {
        bytes ?: return json(404, error("Archivo no encontrado"))
        val type = when (path.substringAfterLast('.')) {
            "png" -> "image/png"
            "wav" -> "audio/wav"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    private fun bearer(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    private fun json(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun ok(message: String) = JsonObject().apply {
        addProperty("ok", true)
        addProperty("message", message)
    }

    private fun okWith(key: String, value: JsonElement) = JsonObject().apply {
        addProperty("ok", true)
        add(key, value)
    }

    private fun error(message: String) = JsonObject().apply {
        addProperty("ok", false)
        addProperty("error", message)
    }

    companion object {
        /** Shared with the Google account stand-in (stubs/android), which signs the ID tokens. */
        const val GOOGLE_SIGNING_KEY = "fenrenor-stub-google-account"

        /** The app's server client id (R.string.default_web_client_id). */
        const val GOOGLE_CLIENT_ID = "fenrenor-test-web-client.apps.example"

        @Volatile
        private var running: BackendServer? = null

        /**
         * Starts the server once per class loader on 127.0.0.1 and points the app at it; later calls
         * reset its state to the seed.
         */
        @Synchronized
        fun start(): BackendServer {
            val backend = running ?: BackendServer(MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) })
                .also { created ->
                    created.server.dispatcher = created.dispatcher
                    running = created
                }
            System.setProperty("fenrenor.backend", backend.origin)
            backend.reset()
            return backend
        }

        private fun resourceOrNull(name: String): ByteArray? =
            BackendServer::class.java.classLoader?.getResourceAsStream(name)?.use { it.readBytes() }

        private fun resource(name: String): ByteArray =
            resourceOrNull(name) ?: throw IllegalStateException("Missing resource $name")
    }
}
