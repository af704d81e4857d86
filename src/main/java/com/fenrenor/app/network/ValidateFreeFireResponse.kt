/*
 * Gson model of the validation response, whose result may arrive nested under validation or as
 * flat root fields; validationOrRoot gives callers one FreeFireValidation in either case.
 */
package com.fenrenor.app.network

import com.google.gson.annotations.SerializedName

data class ValidateFreeFireResponse(
    @SerializedName("ok")
    val ok: Boolean? = null,
    
    @SerializedName("validation")
    val validation: FreeFireValidation? = null,
    
    // Campos en root, usados si falta validation
    @SerializedName("valid")
    val valid: Boolean? = null,
    
    @SerializedName("verified")
    val verified: Boolean? = null,
    
    @SerializedName("real_name")
    val realName: String? = null,
    
    @SerializedName("name")
    val name: String? = null,
    
    @SerializedName("source")
    val source: String? = null,
    
    @SerializedName("reason")
    val reason: String? = null,
) {
    fun validationOrRoot(): FreeFireValidation? {
        // The nested object wins when present. Otherwise a non-null root valid builds one from the
        // root fields, with uid null since the root has none, and a null valid yields null even if
        // other root fields are set: {"valid":false,"reason":"x"} gives valid=false, reason "x".
        return validation ?: if (valid != null) {
            FreeFireValidation(
                valid = valid,
                verified = verified,
                name = name,
                realName = realName,
                uid = null,
                source = source,
                reason = reason
            )
        } else {
            null
        }
    }
}
