package com.fenrenor.app.ui

/** Estado de carga de un dato: cargando, listo con el dato, o error con su mensaje. */
sealed interface LoadState<out T> {
    /**
     * Nothing together with out T lets Loading and Error fit any LoadState<T>.
     */
    data object Loading : LoadState<Nothing>
    data class Ready<T>(val data: T) : LoadState<T>
    data class Error(val message: String) : LoadState<Nothing>
}
