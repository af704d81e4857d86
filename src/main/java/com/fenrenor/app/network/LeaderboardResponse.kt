/*
 * Wraps one leaderboard reply: the tournament header, whether play has finished, the ranked
 * entries and the total player count.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class LeaderboardResponse(
    @SerializedName("tournament") val tournament: LeaderboardTournament? = null,
    @SerializedName("finished") val finished: Boolean = false,
    @SerializedName("leaderboard") val leaderboard: List<LeaderboardEntry> = emptyList(),
    @SerializedName("total_players") val totalPlayers: Int = 0,
)
