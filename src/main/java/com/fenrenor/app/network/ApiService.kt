/*
 * Declares the backend endpoints as suspend functions that Retrofit implements at runtime,
 * covering auth, profile, tournaments, notifications, device tokens and screenshot uploads.
 * Instances come from ApiClient.createService, so each relative path is resolved against BASE_URL,
 * and requests pass through its interceptors. The auth interceptor adds the Bearer header whenever
 * a token exists and no Authorization header is set yet. Functions ending in Raw, and others
 * returning Response<ResponseBody>, give callers the status code and unparsed body. Typed returns
 * are deserialized by Gson instead.
 */
package com.fenrenor.app.network

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // === Auth (no requieren token) ===
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    /**
     * A typed return means Retrofit throws HttpException on a non-2xx status, so callers must
     * catch it to read the error.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    /**
     * Unlike login, this returns the raw response, so a non-2xx status comes back as a value
     * rather than an exception.
     */
    @POST("auth/google")
    suspend fun loginWithGoogle(@Body request: GoogleAuthRequest): Response<ResponseBody>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): ForgotPasswordResponse

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ResetPasswordResponse

    // Cambiar password estando ya logueado.
    @POST("auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): ChangePasswordResponse

    // === Player (requieren token: el interceptor global lo agrega) ===

    /** Raw para parsear el array de announcements sin romper si vienen
     * campos de mas de tipos raros. */
    @GET("announcements")
    suspend fun getAnnouncementsRaw(): Response<ResponseBody>

    @GET("player/me")
    suspend fun getMyProfileRaw(): Response<ResponseBody>

    /**
     * PATCH on the same path that getMyProfileRaw reads, sending UpdateProfileRequest as the JSON
     * body.
     */
    @PATCH("player/me")
    suspend fun updateMyProfileRaw(@Body request: UpdateProfileRequest): Response<ResponseBody>

    @GET("settings")
    suspend fun getPublicSettings(): PublicSettingsResponse

    // Validar Free Fire UID + nickname.
    @POST("player/validate-freefire")
    suspend fun validateFreeFire(@Body request: ValidateFreeFireRequest): ValidateFreeFireResponse

    @GET("player/registrations")
    suspend fun getMyRegistrationsRaw(): Response<ResponseBody>

    /**
     * Callers that omit status get all four statuses, sent as one comma-joined query value.
     */
    @GET("public/tournaments")
    suspend fun getTournamentsRaw(@Query("status") status: String = "active,live,finished,cancelled"): Response<ResponseBody>

    /**
     * The tournamentId replaces {id} in the path; getLeaderboard and the seat and registration
     * calls below use the same substitution.
     */
    @GET("public/tournaments/{id}")
    suspend fun getTournamentDetailRaw(@Path("id") tournamentId: Int): Response<ResponseBody>

    // Leaderboard del torneo.
    @GET("player/tournaments/{id}/leaderboard")
    suspend fun getLeaderboard(@Path("id") tournamentId: Int): LeaderboardResponse

    @GET("player/notifications")
    suspend fun getNotificationsRaw(): Response<ResponseBody>

    @POST("player/notifications/read")
    suspend fun markNotificationsRead(@Body request: ReadNotificationsRequest): ReadNotificationsResponse

    @DELETE("player/notifications/{id}")
    suspend fun dismissNotification(@Path("id") notificationId: Int): Response<ResponseBody>

    /**
     * POST and DELETE share this path, so reserveSeatRaw takes a seat and releaseSeatRaw gives it
     * back.
     */
    @POST("player/tournaments/{id}/reserve")
    suspend fun reserveSeatRaw(@Path("id") tournamentId: Int): Response<ResponseBody>

    @DELETE("player/tournaments/{id}/reserve")
    suspend fun releaseSeatRaw(@Path("id") tournamentId: Int): Response<ResponseBody>

    // POST raw con body vacio.
    @POST("player/tournaments/{id}/register")
    suspend fun registerToTournamentRaw(@Path("id") tournamentId: Int): Response<ResponseBody>

    @Multipart
    @POST("player/tournaments/{id}/register-payment")
    suspend fun registerWithPaymentRaw(
        @Path("id") tournamentId: Int,
        @Part screenshot: MultipartBody.Part
    ): Response<ResponseBody>

    @POST("player/device-token")
    suspend fun registerDeviceToken(@Body request: DeviceTokenRequest): Response<ResponseBody>

    @HTTP(method = "DELETE", path = "player/device-token", hasBody = true)
    suspend fun unregisterDeviceToken(
        @Header("Authorization") authorization: String?,
        @Body request: DeviceTokenRequest
    ): Response<ResponseBody>

    // Marca que el user vio el tour.
    @POST("player/guide-seen")
    suspend fun markGuideSeenRaw(): Response<ResponseBody>

    // Sube la captura del resultado de la partida.
    @Multipart
    @POST("player/registrations/{id}/result")
    suspend fun uploadMatchResultRaw(
        @Path("id") registrationId: Int,
        @Part screenshot: MultipartBody.Part
    ): Response<ResponseBody>

    // Sube el voucher de pago de la inscripcion.
    @Multipart
    @POST("player/registrations/{id}/payment")
    suspend fun uploadPaymentScreenshotRaw(
        @Path("id") registrationId: Int,
        @Part screenshot: MultipartBody.Part
    ): Response<ResponseBody>
}
