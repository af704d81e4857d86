/*
 * Marks a single notification as read on the server and copies the returned unread count into the
 * view model.
 */
package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ReadNotificationsRequest

internal class DashboardViewModelMarkNotificationRead(
    private val id: Int,
    private val viewModel: DashboardViewModel
) {
    suspend fun execute() {
            try {
                val resp = ApiClient.apiService.markNotificationsRead(
                    ReadNotificationsRequest(listOf(id))
                )
                // Reached only after a successful call; any exception leaves the unread count
                // unchanged.
                viewModel._unread.value = resp.unread
            } catch (_: Exception) {}
    }
}
