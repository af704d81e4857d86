package com.fenrenor.app.network

import com.fenrenor.app.BuildConfig
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Config centralizada de Retrofit.
 * Interceptor agrega header Authorization: Bearer <token> si el provider devuelve token.
 */
object ApiClient {

    /** System property naming another backend origin (http://host:port) than BuildConfig's. */
    const val BACKEND_PROPERTY = "fenrenor.backend"
    private val backendOrigin: String? = System.getProperty(BACKEND_PROPERTY)?.trimEnd('/')

    val BASE_URL: String = backendOrigin?.let { "$it/api/" } ?: BuildConfig.API_BASE_URL
    val WS_URL: String = backendOrigin?.let { it.replaceFirst("http", "ws") + "/ws" } ?: BuildConfig.WS_URL

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    // Provider inyectable del token de sesion.
    @Volatile
    private var tokenProvider: (() -> String?)? = null

    fun setTokenProvider(provider: () -> String?) {
        tokenProvider = provider
    }

    private val authInterceptor = Interceptor { chain ->
        val token = tokenProvider?.invoke()?.trim()
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        // Skips the token when the caller already set Authorization, so an explicit header like
        // the one in unregisterDeviceToken is never doubled.
        if (!token.isNullOrBlank() && original.header("Authorization") == null) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        chain.proceed(requestBuilder.build())
    }

    // Detecta cuando el backend confirma que la sesion ya no es valida
    // y expira la sesion. Los demas 401/403 no tocan la sesion.
    private val sessionInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val hadAuth = request.header("Authorization") != null
        // Only requests that carried Authorization can expire the session; a 401 on login or
        // register leaves it alone.
        if (hadAuth && (response.code == 401 || response.code == 403)) {
            // peekBody reads at most 2048 bytes without consuming the body, so the caller can
            // still read it; a failed read counts as an empty body, which never expires the
            // session.
            val body = runCatching { response.peekBody(2048L).string() }.getOrDefault("")
            if (isSessionInvalid(response.code, body)) {
                // Passes at most the first 180 characters of the body as the reason.
                SessionGuard.expire(body.take(180))
            }
        }
        response
    }

    /**
     * Matching is on lowercased body text: a 403 counts only for a suspended account, any other
     * code (here 401) for token or account messages, with and without the accent.
     */
    private fun isSessionInvalid(code: Int, body: String): Boolean {
        val low = body.lowercase()
        return when (code) {
            403 -> low.contains("cuenta suspendida")
            else -> low.contains("token invalido") ||
                low.contains("token inválido") ||
                low.contains("token de acceso") ||
                low.contains("expirado") ||
                low.contains("cuenta ya no existe") ||
                low.contains("cuenta no existe")
        }
    }

    /**
     * Interceptors run in order: auth adds the header first, so logging and the session check see
     * the final request.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .addInterceptor(sessionInterceptor)
        // Timeouts amplios para uploads grandes: 30s conexion, 120s escritura,
        // 120s lectura, 180s llamada total.
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * BASE_URL must end with "/" for Retrofit; the relative paths in ApiService resolve against
     * it.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // ApiService instance
    val apiService: ApiService by lazy {
        createService(ApiService::class.java)
    }

    // Exponemos el cliente HTTP
    val httpClient: OkHttpClient get() = okHttpClient

    // Crear servicios adicionales de forma sencilla
    fun <T> createService(serviceClass: Class<T>): T = retrofit.create(serviceClass)
}
