/*
 * Route names; PAYMENT and RESULTS hold a {tournamentId} placeholder that payment() and results()
 * fill in, e.g. payment(7) gives "payment/7".
 */
package com.fenrenor.app.ui

object Routes {
    const val AUTH = "auth"
    const val MAIN = "main"
    const val PAYMENT = "payment/{tournamentId}"
    const val RESULTS = "results/{tournamentId}"
    const val PROFILE = "profile"
    const val NOTIFICATIONS = "notifications"

    fun payment(tournamentId: Int) = "payment/$tournamentId"
    fun results(tournamentId: Int) = "results/$tournamentId"
}
