/*
 * Pairs a suspend request with one multipart part; invoking it sends that part and returns the raw
 * response.
 */
package com.fenrenor.app.ui

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response

class PaymentPartResponse(
    private val request: suspend (MultipartBody.Part) -> Response<ResponseBody>,
    private val part: MultipartBody.Part
) {
    suspend operator fun invoke(): Response<ResponseBody> {
        return request(part)
    }
}
