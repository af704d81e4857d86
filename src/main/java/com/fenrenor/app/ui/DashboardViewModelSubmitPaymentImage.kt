package com.fenrenor.app.ui

import android.net.Uri
import android.util.Log
import com.fenrenor.app.network.ResponseParsers
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Flujo compartido de subida de comprobante: prepara la imagen, la envía como
 * multipart en el campo "screenshot" con reintentos y valida la respuesta.
 * [logTarget] e [idForLog] se usan para identificar el envío en los logs.
 */
internal suspend fun DashboardViewModel.submitPaymentImage(
    logTarget: String,
    idForLog: Int,
    uri: Uri,
    request: suspend (MultipartBody.Part) -> Response<ResponseBody>,
) {
    // Declared outside the try so the finally block can delete the temp file; it stays null if
    // preparation throws.
    var prepared: DashboardViewModel.PreparedResultImage? = null
    try {
        // La preparación de la imagen se hace en IO para no trabar el hilo principal.
        val img = withContext(Dispatchers.IO) { prepareUploadImage("payment", idForLog, uri) }
        prepared = img
        Log.i("Dashboard", "POST player/$logTarget campo=screenshot mime=${img.mime} bytes=${img.file.length()}")
        val body = MultipartBody.Part.createFormData(
            "screenshot",
            img.file.name,
            img.file.asRequestBody(img.mime.toMediaTypeOrNull()),
        )
        // Éxito real: el servidor debe devolver `registration.payment_screenshot` con un valor.
        // Una respuesta exitosa sin ese campo NO se considera exitosa: se muestra error y no se recarga.
        val response = retryTransientUpload { request(body) }
        if (!response.isSuccessful) {
            Log.w("Dashboard", "Comprobante rechazado: HTTP ${response.code()}")
            _paymentUploadState.value = SaveUiState.Error(ResponseParsers.errorMessage(response))
        } else {
            val saved = runCatching {
                // A null body is parsed as the JSON literal null, which is not an object, so saved
                // ends up null; malformed JSON throws inside runCatching and also gives null.
                JsonParser.parseString(ResponseParsers.bodyString(response) ?: "null")
                    .takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("registration")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("payment_screenshot")?.takeIf { it.isJsonPrimitive }?.asString
            }.getOrNull()
            if (saved.isNullOrBlank()) {
                _paymentUploadState.value = SaveUiState.Error("El comprobante no se subió correctamente. Intentá de nuevo.")
            } else {
                _paymentUploadState.value = SaveUiState.Success
                // Lists are reloaded only after the server confirms the stored screenshot.
                loadRegistrations(silent = true)
                loadTournaments(silent = true)
            }
        }
    } catch (imageError: DashboardViewModel.ImageInputException) {
        _paymentUploadState.value = SaveUiState.Error(imageError.message ?: "La imagen elegida no es válida")
    } catch (networkError: IOException) {
        // Any IOException, whether thrown while preparing or while sending, shows the connection
        // message.
        _paymentUploadState.value = SaveUiState.Error("No pudimos subir el comprobante. Revisá tu conexión e intentá de nuevo.")
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown before the generic catch so the coroutine stops and no error
        // state is shown; it would otherwise be caught as an Exception.
        throw cancelled
    } catch (error: Exception) {
        // Cualquier otra falla se registra y se muestra un error genérico.
        Log.e("Dashboard", "Error inesperado subiendo el comprobante", error)
        _paymentUploadState.value = SaveUiState.Error("No se pudo subir el comprobante. Intentá de nuevo.")
    } finally {
        // Runs on success, error and cancellation, so the prepared file never outlives the call.
        prepared?.file?.delete()
        fileCleanup()
    }
}
