/*
 * Gson-mapped seat reservation tied to one tournament, with an optional expiry timestamp and
 * remaining seconds defaulting to zero.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class SeatReservation(
    @SerializedName("id") val id: Int,
    @SerializedName("tournament_id") val tournamentId: Int,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("remaining_seconds") val remainingSeconds: Int = 0
)
