/*
 * Builds a DashboardViewModel for a ViewModelProvider from the session manager and app context
 * held by the factory, and refuses any other requested class by throwing.
 */
package com.fenrenor.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenrenor.app.session.SessionManager

/** Factory que inyecta el [SessionManager] y el contexto de la app al [DashboardViewModel]. */
class DashboardViewModelFactory(
    private val sessionManager: SessionManager,
    private val appContext: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(DashboardViewModel::class.java)) {
            return DashboardViewModel(sessionManager, appContext) as T
        }
        throw IllegalArgumentException("ViewModel desconocida: ${modelClass.name}")
    }
}
