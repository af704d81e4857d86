/*
 * Models one tournament as Gson reads it from backend JSON, with each property bound through
 * @SerializedName to its key. Timing comes in paired forms: text timestamps sit beside millisecond
 * values such as starts_at_ms or registration_ms_remaining. The prize can arrive in up to three
 * shapes: a numeric pool, descriptive text accepted under several alternate keys, and a raw
 * element kept unparsed.
 */
package com.fenrenor.app.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class Tournament(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("entry_fee") val entryFee: Double,
    @SerializedName("kill_reward") val killReward: Double,
    @SerializedName("max_players") val maxPlayers: Int,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("starts_at_ms") val startsAtMs: Long? = null,
    @SerializedName("rules") val rules: String?,
    @SerializedName("status") val status: String,
    @SerializedName("phase") val phase: String,
    @SerializedName("room_id") val roomId: String?,
    @SerializedName("room_password") val roomPassword: String?,
    @SerializedName("prize_pool", alternate = ["prizePool"]) val prizePool: Double? = null,
    // Opisowa/tekstowa forma nagrody (np. "Skins + 50 zł").
    @SerializedName("prize_text", alternate = ["prizeText", "prize_description", "prizeDescription", "prize_label", "award"]) val prizeText: String? = null,
    // Surowa forma nagrody z backendu — może być numerem LUB obiektem
    // `{ "type": "cash", "amount": 50 }`.
    @SerializedName("prize") val prizeRaw: JsonElement? = null,
    @SerializedName("banner_url") val bannerUrl: String?,
    /** Data/czas utworzenia turnieju. */
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("registered") val registered: Int?,
    @SerializedName("spots_left") val spotsLeft: Int? = null,
    @SerializedName("registration_open") val registrationOpen: Boolean? = null,
    @SerializedName("registration_closes_ms") val registrationClosesMs: Long? = null,
    @SerializedName("registration_closes_at") val registrationClosesAt: String? = null,
    @SerializedName("registration_ms_remaining") val registrationMsRemaining: Long? = null,
    @SerializedName("warmup_ms_remaining") val warmupMsRemaining: Long? = null,
    @SerializedName("warmup_ends_at") val warmupEndsAt: String? = null,
)
