/*
 * Asks the server to reserve a seat in a tournament and publishes the outcome into the model's
 * seat-reservation state. A non-success response becomes an error carrying the server's message. A
 * success whose body cannot be parsed into a reservation also becomes an error. On a parsed
 * reservation the state turns Ready and the tournaments reload. Network and unexpected failures
 * become error states instead of propagating, while cancellation is rethrown.
 */
package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ResponseParsers
import com.fenrenor.app.network.SeatReservation
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DashboardViewModelReserveSeat(
    private val tournamentId: Int,
    private val model: DashboardViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val response = ApiClient.apiService.reserveSeatRaw(tournamentId)
            if (!response.isSuccessful) {
                model._seatReservation.value = LoadState.Error(ResponseParsers.errorMessage(response))
                // Conflict: reload the registrations to reflect the server state
                if (response.code() == 409) {
                    model.loadRegistrations(true)
                }
                return
            }
            // runCatching turns any body-read or parse failure into null, so it lands in the
            // generic error below instead of the outer catch.
            val reservation = runCatching {
                ResponseParsers.parseObject(
                    ResponseParsers.bodyString(response),
                    SeatReservation::class.java,
                    "reservation"
                )
            }.getOrNull()
            if (reservation == null) {
                model._seatReservation.value = LoadState.Error("No se pudo reservar el cupo. Intent\u00e1 de nuevo.")
                return
            }
            model._seatReservation.value = LoadState.Ready(reservation)
            // Runs only after the reservation is published, so tournaments reload just on a
            // successful reservation.
            model.loadTournaments(true)
        } catch (e: IOException) {
            model._seatReservation.value = LoadState.Error("Sin conexi\u00f3n con el servidor")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Dashboard", "Error inesperado reservando cupo", e)
            model._seatReservation.value = LoadState.Error("No se pudo reservar el cupo. Intent\u00e1 de nuevo.")
        }
    }
}
