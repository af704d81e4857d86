/*
 * Route strings for the tab NavHost: five fixed tab routes, plus detail and payment patterns whose
 * builder functions fill in the tournament id.
 */
package com.fenrenor.app.ui

/** Constants que identifican la navegación entre las 5 pestañas dentro de [MainScreen]. */
object MainTabs {
    const val INICIO = "tab_inicio"
    const val TORNEOS = "tab_torneos"
    const val REGISTROS = "tab_registros"
    const val BANCA = "tab_banca"
    const val GUIA = "tab_guia"
    /**
     * Holds the tabs in order from INICIO to GUIA.
     */
    val all: List<String> = listOf(INICIO, TORNEOS, REGISTROS, BANCA, GUIA)

    /**
     * Builds a concrete path such as detail/5, which matches the DETAIL pattern.
     */
    fun detail(tournamentId: Int): String = "detail/$tournamentId"
    const val DETAIL = "detail/{tournamentId}"

    fun payment(tournamentId: Int): String = "payment/$tournamentId"
    const val PAYMENT = "payment/{tournamentId}"
}
