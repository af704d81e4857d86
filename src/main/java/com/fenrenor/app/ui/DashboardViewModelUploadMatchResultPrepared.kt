package com.fenrenor.app.ui

import android.net.Uri

/** Prepara la imagen de un resultado antes de subirla. */
internal fun DashboardViewModel.prepareResultImage(registrationId: Int, imageUri: Uri): DashboardViewModel.PreparedResultImage =
    prepareUploadImage("result", registrationId, imageUri)
