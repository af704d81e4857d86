package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response

// Sube el screenshot del comprobante de pago de una inscripción.
internal suspend fun uploadPaymentProof(
    registrationId: Int,
    part: MultipartBody.Part
): Response<ResponseBody> = ApiClient.apiService.uploadPaymentScreenshotRaw(registrationId, part)
