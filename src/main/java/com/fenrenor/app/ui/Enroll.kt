/*
 * Registers the player in the given tournament and reports the result through _enrollState. After
 * a success, it also reloads tournaments and registrations so both lists include the new
 * enrollment.
 */
package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ResponseParsers
import com.fenrenor.app.network.Tournament
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun DashboardViewModel.enroll(tournament: Tournament) {
        try {
            val response = ApiClient.apiService.registerToTournamentRaw(tournament.id)
            if (response.isSuccessful) {
                _enrollState.value =
                    EnrollUiState.Success("Inscripción confirmada en ${tournament.name}")
                // The success state is set before these reloads, so it is published even while
                // they run. Both reloads run one after the other within this call.
                loadTournaments()
                loadRegistrations()
            } else {
                // A non-2xx response uses whatever message ResponseParsers extracts from it.
                _enrollState.value = EnrollUiState.Error(ResponseParsers.errorMessage(response))
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not reported as a failed enrollment by the generic
            // catch below.
            throw error
        } catch (error: IOException) {
            _enrollState.value = EnrollUiState.Error("Sin conexión con el servidor")
        } catch (error: Exception) {
            Log.e("Dashboard", "Error inesperado inscribiendo al jugador", error)
            _enrollState.value =
                EnrollUiState.Error("No se pudo completar la inscripción. Intentá de nuevo.")
        }
    }
