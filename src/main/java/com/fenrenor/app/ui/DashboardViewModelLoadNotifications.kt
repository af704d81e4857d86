package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ResponseParsers
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Loads notifications into the view model. When silent is true, failures leave the current list
 * and badge as they are.
 */
internal class DashboardViewModelLoadNotifications(
    private val silent: Boolean,
    private val viewModel: DashboardViewModel,
    private val alert: Boolean
) {
    suspend fun execute() {
            // A reply meant for the previous account is dropped.
            val generation = viewModel.sessionGeneration
            try {
                val response = ApiClient.apiService.getNotificationsRaw()
                if (generation != viewModel.sessionGeneration) return
                if (!response.isSuccessful) {
                    if (!silent) {
                        // 401/403 shows an empty list and clears the badge instead of an error.
                        // Other failure codes show the server's error message.
                        viewModel._notifications.value = if (response.code() == 401 || response.code() == 403) {
                            // 401/403: limpiar lista y badge
                            viewModel._unread.value = 0
                            LoadState.Ready(emptyList())
                        } else {
                            LoadState.Error(ResponseParsers.errorMessage(response))
                        }
                    }
                    return
                }
                val json = ResponseParsers.bodyString(response)
                // Parseo defensivo: cada notificación se parsea aparte y las que no se
                // pueden interpretar se descartan sin romper toda la lista.
                val root = runCatching { JsonParser.parseString(json ?: "null") }
                    .getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
                // A missing or non-array "notifications" field gives an empty list and counts as a
                // complete parse.
                val notifArr = root?.get("notifications")?.takeIf { it.isJsonArray }?.asJsonArray
                val list = notifArr?.mapNotNull { viewModel.parseNotification(it) } ?: emptyList()

                // Si el count difiere, se descarta el `unread` del servidor y se calcula uno
                // localmente, así el badge refleja lo que la UI muestra.
                val parseComplete = (notifArr == null) || (list.size == notifArr.size())

                // A missing "unread" field counts as 0. A non-numeric value throws and ends up in
                // the generic catch below.
                val serverUnread = root?.get("unread")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
                // Example: the array has 5 entries and 4 parse, so the badge counts the unread
                // among those 4 instead of using the server value. An empty list always gives 0.
                viewModel._unread.value = when {
                    list.isEmpty() -> 0
                    parseComplete -> serverUnread
                    else -> list.count { it.read != true }  // fallback: cálculo local
                }
                viewModel._notifications.value = LoadState.Ready(list)
                viewModel.trackAndAlertNewNotifications(list, alert)
            } catch (e: CancellationException) {
                // Una recarga cancelada no es un error que mostrar.
                throw e
            } catch (_: IOException) {
                // Network failure: the previous list stays when silent.
                if (!silent) {
                    viewModel._notifications.value = LoadState.Error("Sin conexión con el servidor")
                }
            } catch (e: Exception) {
                // Error inesperado: log para diagnóstico
                Log.e("Dashboard", "Error inesperado cargando notificaciones", e)
                // Unexpected failures end in an empty list rather than an error state.
                if (!silent) {
                    viewModel._unread.value = 0
                    viewModel._notifications.value = LoadState.Ready(emptyList())
                }
            }
    }
}
