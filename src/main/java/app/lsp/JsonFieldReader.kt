/*
 * Reads typed fields from either a Gson JsonObject or a Map, returning null, false or an empty
 * list when the value is neither, the field is missing, or it holds another type.
 */
package app.lsp

import com.google.gson.JsonObject

object JsonFieldReader {
    fun getString(value: Any?, field: String): String? = when (value) {
        is JsonObject -> value.get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        is Map<*, *> -> value[field] as? String
        else -> null
    }

    fun getBoolean(value: Any?, field: String): Boolean = when (value) {
        is JsonObject -> value.get(field)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false
        is Map<*, *> -> value[field] == true
        else -> false
    }

    /**
     * Keeps only object elements: JSON arrays yield JsonObjects and maps yield nested Maps, which
     * is why the result is typed List<Any>.
     */
    fun getObjectList(value: Any?, field: String): List<Any> = when (value) {
        is JsonObject -> value.get(field)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject } ?: emptyList()
        is Map<*, *> -> (value[field] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        else -> emptyList()
    }
}
