/*
 * Uploads a match result screenshot and publishes the outcome in _resultUploadState. The image is
 * prepared into a temporary file on the IO dispatcher and sent as the multipart field "screenshot"
 * through retryTransientUpload. Success requires both a 2xx response and a non-blank
 * registration.result_screenshot in the body. Every exit path deletes the temporary file and calls
 * fileCleanup.
 */
package com.fenrenor.app.ui

import android.net.Uri
import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ResponseParsers
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/** Sube el screenshot de resultado de un partido. */
internal suspend fun DashboardViewModel.uploadMatchResultBody(registrationId: Int, imageUri: Uri) {
    // Declared outside the try so that finally can delete the file; it stays null if preparation
    // throws.
    var tempFile: File? = null
    try {
        // Reading the image happens off the main thread, and an ImageInputException from
        // preparation is mapped to its own message below.
        val prepared = withContext(Dispatchers.IO) { prepareResultImage(registrationId, imageUri) }
        tempFile = prepared.file
        Log.i("Dashboard", "POST player/registrations/$registrationId/result campo=screenshot mime=${prepared.mime} bytes=${prepared.file.length()}")

        val body = prepared.file.asRequestBody(prepared.mime.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("screenshot", prepared.file.name, body)
        val response = retryTransientUpload {
            ApiClient.apiService.uploadMatchResultRaw(registrationId, part)
        }

        if (!response.isSuccessful) {
            Log.w("Dashboard", "Resultado rechazado: HTTP ${response.code()}")
            // A non-2xx response takes its error text from the response body and still passes
            // through finally.
            _resultUploadState.value = SaveUiState.Error(ResponseParsers.errorMessage(response))
            return
        }

        // Un HTTP 200 solo cuenta como guardado si el payload del registro trae
        // result_screenshot; si no, se informa error.
        val bodyText = ResponseParsers.bodyString(response)
        val screenshot = runCatching {
            // A null body becomes the text "null", which parses to JsonNull and yields null;
            // malformed JSON is swallowed by runCatching, so for example
            // {"registration":{"result_screenshot":"a.png"}} gives "a.png".
            val root = JsonParser.parseString(bodyText ?: "null")
            root.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("registration")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("result_screenshot")?.takeIf { it.isJsonPrimitive }
                ?.asString
        }.getOrNull()
        // result_status only appears in the log and has no effect on the decision.
        val resultStatus = runCatching {
            val root = JsonParser.parseString(bodyText ?: "null")
            root.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("registration")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.get("result_status")?.takeIf { it.isJsonPrimitive }
                ?.asString
        }.getOrNull()
        Log.i(
            "Dashboard",
            "Resultado guardado: HTTP ${response.code()} status=$resultStatus shot=${screenshot?.take(140)}"
        )

        if (!screenshot.isNullOrBlank()) {
            _resultUploadState.value = SaveUiState.Success
            // The registrations are reloaded only after a confirmed save.
            loadRegistrations(true)
        } else {
            _resultUploadState.value = SaveUiState.Error(
                "El servidor no confirmó que la captura quedó guardada. Intentá de nuevo."
            )
        }
    } catch (input: DashboardViewModel.ImageInputException) {
        _resultUploadState.value = SaveUiState.Error(input.message ?: "La imagen elegida no es válida")
    } catch (_: IOException) {
        _resultUploadState.value = SaveUiState.Error("Sin conexión con el servidor")
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation is not reported as an upload error; this catch must stay
        // ahead of the generic Exception catch.
        throw cancelled
    } catch (unexpected: Exception) {
        Log.e("Dashboard", "Error inesperado subiendo la captura", unexpected)
        _resultUploadState.value = SaveUiState.Error("No se pudo subir la captura. Intentá de nuevo.")
    } finally {
        tempFile?.delete()
        fileCleanup()
    }
}
