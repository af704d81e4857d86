/*
 * Holds one leaderboard row as parsed from JSON by Gson, each property bound to its snake_case key
 * through @SerializedName; LeaderboardResponse carries a list of these rows.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Only position has no default, so every other key may be left out of the JSON; the status, label
 * and screenshot fields are plain strings or null.
 */
data class LeaderboardEntry(
    @SerializedName("position") val position: Int,
    @SerializedName("registration_id") val registrationId: Int? = null,
    @SerializedName("is_me") val isMe: Boolean = false,
    @SerializedName("freefire_id") val freefireId: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("kills") val kills: Int = 0,
    @SerializedName("earnings") val earnings: Double = 0.0,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("payout_status") val payoutStatus: String? = null,
    @SerializedName("result_status") val resultStatus: String? = null,
    @SerializedName("payout_screenshot") val payoutScreenshot: String? = null,
    @SerializedName("payment_screenshot") val paymentScreenshot: String? = null,
    @SerializedName("payment_label") val paymentLabel: String? = null,
    @SerializedName("payout_label") val payoutLabel: String? = null,
)
