/*
 * Fetches announcements, keeps only those with an image and publishes them as LoadState.Ready. The
 * silent flag affects only failures. When true, error responses and exceptions leave the current
 * state untouched, so earlier content stays. When false, they set LoadState.Error.
 */
package com.fenrenor.app.ui

import android.util.Log
import com.fenrenor.app.network.Announcement
import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ResponseParsers
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun DashboardViewModel.loadAnnouncements(silent: Boolean) {
        try {
            val response = ApiClient.apiService.getAnnouncementsRaw()
            if (response.isSuccessful) {
                // The raw body string is parsed into Announcement objects before filtering.
                val all = ResponseParsers.parseList(
                        ResponseParsers.bodyString(response),
                        Announcement::class.java,
                    )
                // Solo se conservan los anuncios con imagen.
                val withImages = all.filter { !it.imageUrl.isNullOrBlank() }
                // A success overwrites the state even when silent is true. An empty filtered list
                // still gives Ready.
                _announcements.value = LoadState.Ready(withImages)
            } else if (!silent) {
                _announcements.value = LoadState.Error(ResponseParsers.errorMessage(response))
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is never stored as an error.
            throw error
        } catch (error: IOException) {
            if (!silent) _announcements.value = LoadState.Error("Sin conexión con el servidor")
        } catch (error: Exception) {
            // Logged whatever silent is, so unexpected failures still reach the log.
            Log.e("Dashboard", "Error inesperado cargando anuncios", error)
            if (!silent) _announcements.value = LoadState.Error("No se pudieron cargar los anuncios")
        }
    }
