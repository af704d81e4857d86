/*
 * Sends profile edits to the server and, on success, updates the model's profile, the session's
 * stored fields and the cached validated ID and name. The returned player's freefireId is adjusted
 * to match the request when the ID was cleared or the server echoes a blank one. The save state
 * turns Success only after all these updates. A non-success response or any exception sets an
 * error save state, while cancellation is rethrown.
 */
package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.Player
import com.fenrenor.app.network.ResponseParsers
import com.fenrenor.app.network.UpdateProfileRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DashboardViewModelSaveProfile(
    private val username: String,
    private val email: String,
    private val newFfId: String,
    private val model: DashboardViewModel,
    private val previousFfId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Blank fields are sent as null so they are left unchanged
            val request = UpdateProfileRequest(
                username.trim().takeUnless { it.isBlank() },
                email.trim().takeUnless { it.isBlank() },
                null,
                newFfId,
                null,
                null
            )
            val response = ApiClient.apiService.updateMyProfileRaw(request)
            if (!response.isSuccessful) {
                model._profileSaveState.value = SaveUiState.Error(ResponseParsers.errorMessage(response))
                return
            }
            // Any exception thrown while reading or parsing the body reaches the generic catch,
            // leaving the profile untouched.
            var saved = ResponseParsers.parseObject(
                ResponseParsers.bodyString(response),
                Player::class.java,
                "player", "data", "profile"
            )
            // newFfId is not trimmed: "" forces the stored ID to "", whatever the server returned.
            // "123" with a null or blank echo keeps "123".
            if (newFfId.isEmpty()) {
                saved = saved.copy(freefireId = "")
            } else if (saved.freefireId.isNullOrBlank()) {
                saved = saved.copy(freefireId = newFfId)
            }
            model._profile.value = LoadState.Ready(saved)
            model.sessionManager.updateProfileFields(saved)
            // Clearing records the previous ID in the session and resets validation to Idle.
            // Setting an ID confirms the clear and caches it as validated.
            if (newFfId.isEmpty()) {
                model.sessionManager.markFfIdCleared(previousFfId)
                model.validatedFfId = null
                model.validatedFfName = null
                model._freeFireCheck.value = FreeFireCheckState.Idle
            } else {
                model.sessionManager.confirmFfIdCleared()
                model.validatedFfId = newFfId
                // Keeps the earlier validated name when the server returns none.
                model.validatedFfName = saved.freefireRealName ?: model.validatedFfName
            }
            model._profileSaveState.value = SaveUiState.Success
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Dashboard", "Error inesperado guardando el perfil", e)
            model._profileSaveState.value = SaveUiState.Error("No se pudieron guardar los cambios. Intentá de nuevo.")
        }
    }
}
