package com.fenrenor.app.network

import android.util.Log
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Cliente realtime sobre WebSocket (OkHttp).
 *
 *  - Conecta a `ApiClient.WS_URL`, con el token como header y en la query string.
 *  - Extrae el nombre de evento de cada mensaje JSON y lo publica en `events`,
 *    descartando duplicados consecutivos recibidos en menos de 400ms.
 *  - Sincroniza el offset con el reloj del servidor a partir de `serverTime`.
 *  - Reconecta con backoff exponencial (1s → 30s) tras cierres o fallos.
 */
object RealtimeClient {

  /**
   * Desplazamiento entre el reloj del dispositivo y el reloj del servidor
   * (`serverTime - deviceNow()`), tomado de los mensajes `clock:sync` y
   * `connection:ready`.
   */
  @Volatile
  private var serverOffsetMs: Long = 0

  /** Reloj "now" tomado del servidor (corregido por offset). */
  fun nowOnServer(): Long = System.currentTimeMillis() + serverOffsetMs

  fun serverOffset(): Long = serverOffsetMs

  // ─── Configuración ────────────────────────────────────────────────────────
  private const val TAG = "RealtimeClient"
  private const val INITIAL_BACKOFF_MS = 1_000L
  private const val MAX_BACKOFF_MS = 30_000L

  /**
   * readTimeout 0 means an idle connection is not dropped for lack of data; the 25s pings are what
   * detect a dead link.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS) // Socket push, no timeout.
    .pingInterval(25, TimeUnit.SECONDS) // Ping de keep-alive cada 25s.
    .build()

  /**
   * Daemon thread, so a pending reconnect never keeps the process alive.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "realtime-ws").apply { isDaemon = true }
  }

  private val _events = MutableSharedFlow<String>(
    replay = 0,
    extraBufferCapacity = 32,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  /** Flow de nombres de evento recibidos. */
  val events: SharedFlow<String> = _events.asSharedFlow()

  @Volatile private var socket: WebSocket? = null
  @Volatile private var tokenProvider: (() -> String?)? = null
  @Volatile private var backoffMs: Long = INITIAL_BACKOFF_MS
  private var pendingReconnect: ScheduledFuture<*>? = null
  @Volatile private var enabled: Boolean = false
  private val lock = Any()

  // deduplicación de eventos (últimos 400ms)
  @Volatile private var lastEventName: String? = null
  @Volatile private var lastEventAtMs: Long = 0
  private const val DEDUPE_WINDOW_MS = 400L

  /**
   * Conecta con el URL `ApiClient.WS_URL` usando `tokenProvider` para
   * proporcionar el JWT que se añade como `Authorization: Bearer <token>` y
   * como `?token=` en la query string. Si `tokenProvider` devuelve null o
   * vacío se intenta una conexión sin token.
   */
  fun connect(tokenProvider: () -> String?) {
    synchronized(lock) {
      // The provider is replaced even when already connected, so the next reconnect uses the new
      // token.
      this.tokenProvider = tokenProvider
      if (enabled) return
      enabled = true
      backoffMs = INITIAL_BACKOFF_MS
    }
    open()
  }

  /** Cierra la conexión y detiene reconexiones. */
  fun disconnect() {
    // Clearing enabled under the lock first makes a pending or in-flight open() cancel its socket,
    // and clearing socket stops the closed socket's onClosed/onFailure from scheduling a reconnect.
    val ws = synchronized(lock) {
      enabled = false
      pendingReconnect?.cancel(false)
      pendingReconnect = null
      socket.also { socket = null }
    }
    ws?.close(1000, "app closed")
  }

  // ─── Internals ────────────────────────────────────────────────────────────

  private fun open() {
    if (!enabled) return
    val token = tokenProvider?.invoke()?.trim().orEmpty()
    val url = if (token.isEmpty()) {
      ApiClient.WS_URL
    } else {
      // El token va tanto en el header como en la query string.
      "${ApiClient.WS_URL}?token=${URLEncoder.encode(token, "UTF-8")}"
    }
    val request = Request.Builder()
      .url(url)
      .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
      .build()
    Log.d(TAG, "Conectando a ${ApiClient.WS_URL} (token=${token.isNotEmpty()})")
    synchronized(lock) {
      // The socket is made under the lock, so its close or failure callbacks find it stored.
      // disconnect() can land after the enabled check above; re-checking enabled here cancels a
      // socket that would otherwise leak open.
      val ws = client.newWebSocket(request, listener)
      if (enabled) socket = ws else ws.cancel()
    }
  }

  private fun scheduleReconnect(closed: WebSocket) {
    synchronized(lock) {
      // Only the current socket reconnects: one closed by disconnect() would open a second socket
      // beside the one a later connect() made.
      if (!enabled || closed !== socket) return
      val delay = backoffMs
      // Doubles per attempt and caps at MAX_BACKOFF_MS: delays run 1s, 2s, 4s, 8s, 16s, then 30s
      // for every later attempt.
      backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
      // Cancelling any earlier schedule keeps at most one pending reconnect, even when onFailure
      // and onClosed both fire.
      pendingReconnect?.cancel(false)
      pendingReconnect = scheduler.schedule({ open() }, delay, TimeUnit.MILLISECONDS)
      Log.d(TAG, "Reconexión programada en ${delay}ms")
    }
  }

  private val listener: WebSocketListener = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      Log.d(TAG, "WebSocket conectado")
      // A successful handshake resets the backoff so the next drop retries after 1s again.
      backoffMs = INITIAL_BACKOFF_MS
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      // Intentamos leer `serverTime` del payload para re-sincronizar el offset.
      try {
        val root = JsonParser.parseString(text)
        if (root.isJsonObject) {
          val obj = root.asJsonObject
          val type = obj.get("type")?.takeIf { it.isJsonPrimitive }?.asString
          if (type == "clock:sync" || type == "connection:ready") {
            obj.get("serverTime")?.takeIf { it.isJsonPrimitive }?.asLong?.let { serverMs ->
              noteServerTime(serverMs)
            }
          }
        }
      } catch (_: Exception) {}
      // The clock sync above is independent of this filter, so a clock:sync message also reaches
      // events under its type name.
      parseEventName(text)?.let { eventName ->
        val now = System.currentTimeMillis()
        // Only consecutive repeats are dropped: A, B, A within 400ms emits all three, while A then
        // A at 399ms emits one.
        if (eventName == lastEventName && now - lastEventAtMs < DEDUPE_WINDOW_MS) {
          Log.d(TAG, "Evento duplicado descartado: $eventName")
          return
        }
        lastEventName = eventName
        lastEventAtMs = now
        Log.d(TAG, "Evento recibido: $eventName")
        // tryEmit never suspends; with 32 buffered slots and DROP_OLDEST, a slow collector loses
        // the oldest names rather than blocking the socket thread.
        _events.tryEmit(eventName)
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      // Echoing the close completes the handshake so onClosed fires and triggers a reconnect.
      webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      Log.d(TAG, "WebSocket cerrado ($code)")
      scheduleReconnect(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      Log.w(TAG, "WebSocket falló: ${t.message}")
      scheduleReconnect(webSocket)
    }
  }

  private fun noteServerTime(serverTimestampMs: Long) {
    // Example: serverTime 1_000_500 with device clock 1_000_000 gives an offset of +500, so
    // nowOnServer() runs 500ms ahead of the device.
    val offsetMs = serverTimestampMs - System.currentTimeMillis()
    // Salvaguarda: ignoramos si la diferencia es > 1h.
    if (abs(offsetMs) > 60L * 60L * 1000L) return
    serverOffsetMs = offsetMs
  }

  /** Claves en las que se busca el nombre de evento, por orden de preferencia. */
  private val EVENT_KEYS = listOf("type", "event", "action", "name")

  /**
   * Extrae el nombre de evento de un mensaje JSON: busca la primera clave de
   * `EVENT_KEYS` con valor no vacío en el objeto raíz y, si no la hay, en su
   * objeto `data`. Devuelve null si el mensaje no es un objeto JSON válido.
   */
  private fun parseEventName(text: String): String? {
    return try {
      val obj = JsonParser.parseString(text)
      if (!obj.isJsonObject) return null
      val asObj = obj.asJsonObject
      // Root keys win over data keys: {"name":"x","data":{"type":"y"}} yields "x".
      listOfNotNull(asObj, asObj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject)
        .firstNotNullOfOrNull { src ->
          EVENT_KEYS.firstNotNullOfOrNull { key ->
            src.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
          }
        }
    } catch (_: Exception) { null }
  }
}
