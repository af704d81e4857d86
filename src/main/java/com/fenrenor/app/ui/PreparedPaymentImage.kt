/*
 * Captures a Uri and log id; invoking asks the view model to prepare that image under the
 * "payment" label.
 */
package com.fenrenor.app.ui

import android.net.Uri

internal class PreparedPaymentImage(
    private val viewModel: DashboardViewModel,
    private val idForLog: Int,
    private val uri: Uri
) {
    suspend operator fun invoke(): DashboardViewModel.PreparedResultImage {
        return viewModel.prepareUploadImage("payment", idForLog, uri)
    }
}
