/*
 * Asks the server to mark notifications read, sending null in place of an id list; the result and
 * failures are ignored.
 */
package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ReadNotificationsRequest

internal class DashboardViewModelMarkNotificationsRead {
    suspend fun execute() {
            try {
                ApiClient.apiService.markNotificationsRead(ReadNotificationsRequest(null))
            } catch (_: Exception) {}
    }
}
