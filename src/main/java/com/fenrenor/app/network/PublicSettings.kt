/*
 * Public platform settings read by Gson: name, rules and registration flag, plus nested bank,
 * contact, notification and APK sections.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so any section the server omits arrives as null.
 */
data class PublicSettings(
    @SerializedName("platform_name")       val platformName: String? = null,
    @SerializedName("global_rules")         val globalRules: String? = null,
    @SerializedName("registration_open")    val registrationOpen: Boolean? = null,
    @SerializedName("bank")                 val bank: BankData? = null,
    @SerializedName("contact")              val contact: ContactData? = null,
    @SerializedName("notifications")        val notifications: NotificationSettings? = null,
    @SerializedName("apk")                  val apk: ApkInfo? = null,
)
