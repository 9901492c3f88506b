package app.lsp

import com.google.gson.JsonObject

object JsonFieldReader {
    /**
     * Reads Gson trees or plain maps; a non-string value gives null, so the number 5 is not read
     * as "5".
     */
    fun Any?.getString(field: String): String? = when (this) {
        is JsonObject -> get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        is Map<*, *> -> this[field] as? String
        else -> null
    }

    /**
     * Missing or non-boolean values read as false.
     */
    fun Any?.getBoolean(field: String): Boolean = when (this) {
        is JsonObject -> get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false
        is Map<*, *> -> this[field] == true
        else -> false
    }

    /**
     * Array elements that are not objects are skipped, not reported.
     */
    fun Any?.getObjectList(field: String): List<Any> = when (this) {
        is JsonObject -> get(field)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject } ?: emptyList()
        is Map<*, *> -> (this[field] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        else -> emptyList()
    }
}
