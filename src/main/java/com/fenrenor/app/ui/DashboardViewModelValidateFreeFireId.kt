package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ValidateFreeFireRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * Valida el Free Fire ID contra el backend y, si está verificado, obtiene su nombre real.
 *
 * - `valid:true` y (`verified:true` o `source` distinto de `"local"`) → [FreeFireCheckState.Valid].
 *   Si [save], se repite la validación con el flag activo (su resultado se ignora) y se guarda
 *   el ID en la sesión.
 * - Respuesta sin datos de validación → [FreeFireCheckState.Invalid] no rechazado.
 * - Cualquier otra respuesta → [FreeFireCheckState.Invalid] rechazado ("ID inválido.").
 * - Error HTTP, de red o inesperado → [FreeFireCheckState.Invalid] no rechazado.
 */
internal suspend fun DashboardViewModel.validateFreeFireCheck(id: String, save: Boolean) {
    // Espera fija antes de consultar al backend.
    delay(DashboardViewModel.FF_DEBOUNCE_MS)
    try {
        val resp = ApiClient.apiService
            .validateFreeFire(ValidateFreeFireRequest(id, null))
        val data = resp.validationOrRoot()
        // A null source with verified not true counts as unverified. "LOCAL" in any letter case
        // counts as local.
        val verified = data != null && data.valid == true &&
            (data.verified == true || (data.source != null && !data.source.equals("local", ignoreCase = true)))
        if (data != null && verified) {
            if (save) {
                // Segunda llamada con el flag activo; cualquier fallo se ignora, salvo la
                // cancelación, que corta la validación.
                try { ApiClient.apiService.validateFreeFire(
                    ValidateFreeFireRequest(id, true)) } catch (e: Throwable) { if (e is CancellationException) throw e }
                // The ID is saved even when the second call above failed.
                sessionManager.saveValidatedFreeFireId(id)
            }
            validatedFfId = id
            // Uses realName when present, otherwise name. If both are null, the ID is still Valid,
            // with a null name.
            validatedFfName = data.realName ?: data.name
            _freeFireCheck.value = FreeFireCheckState.Valid(data.realName ?: data.name)
        } else if (data == null) {
            // Respuesta sin datos de validación: fallo neutral, sin rechazo.
            _freeFireCheck.value = FreeFireCheckState.Invalid("No se pudo validar el ID. Intentá de nuevo.")
        } else {
            // ID no válido o no verificado → rechazado.
            _freeFireCheck.value = FreeFireCheckState.Invalid("ID inválido.", rejected = true)
        }
    } catch (e: HttpException) {
        Log.e("Dashboard", "HTTP ${e.code()} validando el Free Fire ID", e)
        _freeFireCheck.value = FreeFireCheckState.Invalid("No se pudo validar el ID. Intentá de nuevo.")
    } catch (e: IOException) {
        // Sin red / timeout.
        _freeFireCheck.value = FreeFireCheckState.Invalid("Sin conexión para validar")
    } catch (e: CancellationException) {
        // Must stay ahead of the generic Exception catch, because cancellation is an Exception
        // subclass; rethrowing it lets the coroutine cancel instead of setting a fallback state.
        throw e
    } catch (e: Exception) {
        // Cualquier otro error devuelve el fallback SIN tirar la app.
        Log.e("Dashboard", "Error inesperado validando el Free Fire ID", e)
        _freeFireCheck.value = FreeFireCheckState.Invalid("No se pudo validar el ID. Intentá de nuevo.")
    }
}
