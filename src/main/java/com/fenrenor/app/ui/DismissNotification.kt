/*
 * Dismisses a notification by id and then updates _unread from the "unread" field of the JSON body
 * of a successful response. Any exception, including a parse failure, is swallowed and leaves the
 * state unchanged.
 */
package com.fenrenor.app.ui

import com.fenrenor.app.network.ApiClient
import com.fenrenor.app.network.ResponseParsers
import com.google.gson.JsonParser

internal suspend fun DashboardViewModel.dismissNotification(id: Int) {
            try {
                val response = ApiClient.apiService.dismissNotification(id)
                if (response.isSuccessful) {
                    // El backend devuelve el contador actualizado de no leídas.
                    ResponseParsers.bodyString(response)?.let { raw ->
                        val body = JsonParser.parseString(raw)
                        // A body that is not an object, or one whose "unread" is missing or not a
                        // primitive, leaves _unread as is. For example, {"unread": 3} sets it to
                        // 3.
                        val contador = if (body.isJsonObject) body.asJsonObject else null
                        contador?.get("unread")?.takeIf { it.isJsonPrimitive }?.asInt?.let {
                            _unread.value = it
                        }
                    }
                }
            } catch (_: Exception) {
                // Los errores se ignoran.
            }
        }
