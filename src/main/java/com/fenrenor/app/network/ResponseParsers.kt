package com.fenrenor.app.network

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Parseo tolerante y mensajes de error amigables:
 *  - el cuerpo se lee como texto (no se asume JSON válido);
 *  - se buscan en orden las claves de mensaje `error`, `message`, `msg`;
 *  - las listas se localizan esté la clave que sea (`notifications`, `registrations`, ...);
 *  - si nada alcanza, se loguea el cuerpo crudo para poder diagnosticar (adb logcat) sin adivinar.
 */
object ResponseParsers {
    private const val TAG_PARSERS = "ResponseParsers"

    private val collectionKeys = listOf(
        "tournaments", "registrations", "notifications",
        "matches", "announcements", "data", "items", "rows", "results", "list"
    )

    /** Cuerpo como texto sin intentar parsear JSON. Nunca arroja excepciones. */
    fun bodyString(response: Response<ResponseBody>): String? = try {
        // The body can be read only once; calling this consumes it, so later body() reads find it
        // exhausted.
        if (response.isSuccessful) response.body()?.string() else response.errorBody()?.string()
    } catch (_: Exception) {
        null
    }

    /**
     * Extrae el mensaje del backend a partir de una respuesta fallida, probando `error`, `message`
     * y `msg`. Si el cuerpo no trae nada interpretable, devuelve un mensaje genérico sin filtrar
     * el texto crudo al usuario (el detalle queda en logcat).
     */
    fun errorMessage(response: Response<*>): String {
        // A successful response has no error body, so reaching here means the caller could not use
        // a successful body.
        if (response.isSuccessful) return "Respuesta inválida del servidor"
        val raw: String? = try {
            response.errorBody()?.string()
        } catch (_: Exception) {
            null
        }

        val message = try {
            // A missing body becomes "", and parsing that yields JsonNull, whose asJsonObject
            // throws and lands in the null branch.
            val root = JsonParser.parseString(raw ?: "").asJsonObject
            root.getAsPrimitiveString("error")
                ?: root.getAsPrimitiveString("message")
                ?: root.getAsPrimitiveString("msg")
        } catch (_: Exception) {
            null
        }

        // A blank message counts as none, so a body like {"error":""} still falls back to the
        // generic text.
        if (!message.isNullOrBlank()) return message

        Log.e(TAG_PARSERS, "HTTP ${response.code()} sin mensaje legible: $raw")
        return "No pudimos completar la operación. Intentá de nuevo."
    }

    /**
     * Convierte el cuerpo o la porción encontrada a una lista tipada. Se adapta a tres formas:
     *  - array de objetos (`[ {...}, ... ]`),
     *  - objeto envolvente con la lista bajo alguna clave conocida (`{ "notifications": [...] }`),
     *  - cualquier campo del objeto cuyo valor sea un array.
     */
    fun <T> parseList(body: String?, elementClass: Class<T>): List<T> {
        // A null body is parsed as the JSON literal null, so it reaches the isJsonNull branch and
        // gets a readable message instead of an empty-input error.
        val element = JsonParser.parseString(body ?: "null")
        val array: JsonArray = when {
            element.isJsonArray -> element.asJsonArray
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // Known keys win in list order, so with both "data" and "items" present, "data" is
                // used; only then does the first array-valued field of any name count.
                collectionKeys
                    .mapNotNull { key -> obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray }
                    .firstOrNull()
                    ?: obj.entrySet().firstOrNull { it.value.isJsonArray }?.value?.asJsonArray
                    ?: throw JsonParseException("La respuesta no contiene ninguna lista")
            }
            element.isJsonNull -> throw JsonParseException("El servidor devolvió una respuesta vacía")
            else -> throw JsonParseException("Se esperaba una lista en la respuesta")
        }
        // The element class is passed at runtime because erasure hides T; the token yields List<T>
        // for Gson.
        val type = TypeToken.getParameterized(List::class.java, elementClass).type
        return gson.fromJson(array, type)
    }

    /**
     * Convierte el cuerpo a un objeto, desenvolviéndolo si viene dentro de alguna de las [wrapKeys].
     * Si no encuentra la envoltura, intenta convertir el cuerpo completo.
     */
    fun <T> parseObject(body: String?, elementClass: Class<T>, vararg wrapKeys: String): T {
        val root = JsonParser.parseString(body ?: "null")
        if (!root.isJsonObject) throw JsonParseException("Se esperaba un objeto en la respuesta")
        val obj: JsonObject = root.asJsonObject
        // Only object-valued wrappers count; an array under a wrap key is ignored and the whole
        // body is converted.
        val target: JsonObject? = wrapKeys.firstNotNullOfOrNull { key ->
            obj.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
        }
        return gson.fromJson(target ?: obj, elementClass)
    }

    /**
     * Only primitives are read, so a nested object under "error" is skipped and the next key is
     * tried.
     */
    private fun JsonObject.getAsPrimitiveString(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private val gson = Gson()
}
