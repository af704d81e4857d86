/*
 * Describes one player's registration in a tournament as Gson reads it from JSON, with each
 * property bound to its snake_case key by @SerializedName; payment, result and payout each keep
 * their own status string, screenshot and reference.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * The status fields are non-null plain strings with no fixed set of values here, while the room
 * and tournament fields default to null when this constructor is called from Kotlin.
 */
data class Registration(
    @SerializedName("id") val id: Int,
    @SerializedName("tournament_id") val tournamentId: Int,
    @SerializedName("player_id") val playerId: Int,
    @SerializedName("payment_status") val paymentStatus: String,
    @SerializedName("payment_screenshot") val paymentScreenshot: String?,
    @SerializedName("payment_ref") val paymentRef: String?,
    @SerializedName("kills_count") val killsCount: Int,
    @SerializedName("earnings") val earnings: Double,
    @SerializedName("result_screenshot") val resultScreenshot: String?,
    @SerializedName("result_status") val resultStatus: String,
    @SerializedName("payout_status") val payoutStatus: String,
    @SerializedName("payout_screenshot") val payoutScreenshot: String?,
    @SerializedName("payout_ref") val payoutRef: String?,
    @SerializedName("cbu") val cbu: String?,
    @SerializedName("notes") val notes: String?,
    @SerializedName("room_id") val roomId: String? = null,
    @SerializedName("room_password") val roomPassword: String? = null,
    @SerializedName("tournament_name") val tournamentName: String? = null,
    @SerializedName("tournament_status") val tournamentStatus: String? = null
)
