/*
 * Asks the server to mark the guide seen, discarding its result and any failure.
 */
package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient

private class DashboardViewModelMarkGuideSeen {
    suspend fun execute() {
            runCatching {
                ApiClient.apiService.markGuideSeenRaw()
            }
    }
}
