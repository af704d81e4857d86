package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * The organizer's account that entry fees are transferred to; accountNumber is the CBU. Any
 * field may be missing, and PaymentScreen shows a placeholder then.
 */
data class BankData(
    @SerializedName("alias") val alias: String? = null,
    @SerializedName("account_number") val accountNumber: String? = null,
    @SerializedName("account_holder") val accountHolder: String? = null,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("instructions") val instructions: String? = null,
)
