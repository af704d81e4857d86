/*
 * Sends one multipart part to the register-with-payment endpoint for a fixed tournament id and
 * returns the raw response unchecked.
 */
package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response

internal class DashboardViewModelRegisterAndPayRequest(
    private val tournamentId: Int
) : suspend (MultipartBody.Part) -> Response<ResponseBody> {

    override suspend fun invoke(part: MultipartBody.Part): Response<ResponseBody> {
        return ApiClient.apiService.registerWithPaymentRaw(tournamentId, part)
    }
}
