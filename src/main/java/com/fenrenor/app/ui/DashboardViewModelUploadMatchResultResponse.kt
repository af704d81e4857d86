package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response

/** Envía la imagen del resultado de la inscripción [registrationId]. */
internal suspend fun uploadMatchResultResponse(
    registrationId: Int,
    part: MultipartBody.Part,
): Response<ResponseBody> = ApiClient.apiService.uploadMatchResultRaw(registrationId, part)
