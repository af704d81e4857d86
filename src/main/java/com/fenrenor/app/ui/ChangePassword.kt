/*
 * Sends a password change request and records the outcome in _passwordState as a SaveUiState. A
 * response with ok true becomes Success. An ok false response, an HTTP error, a network failure or
 * any other exception becomes an Error with a user-facing message. Only cancellation escapes this
 * function.
 */
package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ChangePasswordRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

internal suspend fun DashboardViewModel.changePassword(currentPassword: String, newPassword: String) {
        // Last-resort message, used when friendlyServerMessage returns null or when the failure is
        // unexpected.
        val fallback = "No se pudo cambiar la contraseña. Intentá de nuevo."
        try {
            // Both passwords are sent exactly as typed.
            val response = ApiClient.apiService.changePassword(
                    ChangePasswordRequest(currentPassword, newPassword),
            )
            _passwordState.value = if (response.ok) {
                SaveUiState.Success
            } else {
                SaveUiState.Error(friendlyServerMessage(response.error) ?: fallback)
            }
        } catch (err: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being caught below by
            // Exception and shown as an error.
            throw err
        } catch (err: HttpException) {
            // Sin mensaje del servidor, un 401 indica que la contraseña actual es incorrecta.
            Log.e("Dashboard", "HTTP ${err.code()} en auth/change-password", err)
            _passwordState.value = SaveUiState.Error(
                    friendlyServerMessage(backendErrorMessage(err)) ?: when (err.code()) {
                        401 -> "La contraseña actual es incorrecta."
                        else -> fallback
                    },
            )
        } catch (err: IOException) {
            _passwordState.value = SaveUiState.Error(
                    "Sin conexión con el servidor. Verificá tu red.",
            )
        } catch (err: Exception) {
            Log.e("Dashboard", "Error inesperado en auth/change-password", err)
            _passwordState.value = SaveUiState.Error(fallback)
        }
    }
