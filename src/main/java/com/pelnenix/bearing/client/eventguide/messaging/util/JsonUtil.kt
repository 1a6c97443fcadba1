/*
 * Converts org.json values into plain Kotlin collections. It recurses so nested JSONObjects become
 * maps and nested JSONArrays become lists at any depth. Every other value, including
 * JSONObject.NULL, is stored exactly as get returns it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtil {
    @JvmStatic
    @Throws(JSONException::class)
    fun toMap(obj: JSONObject): Map<String, Any> {
        // A HashMap is used, so the key order of the source object is not kept in the result.
        val map = HashMap<String, Any>()
        obj.keys().iterator().forEach {
            val keyValue = when (val value = obj.get(it)) {
                is JSONArray -> toList(value)
                is JSONObject -> toMap(value)
                else -> value
            }
            map[it] = keyValue
        }

        return map
    }

    @JvmStatic
    @Throws(JSONException::class)
    private fun toList(array: JSONArray): List<Any> {
        val list = ArrayList<Any>()
        for (i in 0 until array.length()) {
            val value = array.get(i)
            list.add(
                when (value) {
                    is JSONArray -> toList(value)
                    is JSONObject -> toMap(value)
                    else -> value
                }
            )
        }

        return list
    }
}
