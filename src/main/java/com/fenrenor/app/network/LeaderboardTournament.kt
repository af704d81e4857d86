/*
 * Tournament header of a leaderboard reply; id and name have no defaults, while phase and kill
 * reward do.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class LeaderboardTournament(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("phase") val phase: String? = null,
    @SerializedName("kill_reward") val killReward: Double = 0.0,
)
