/*
 * Turns hex into UTF-8 text. An odd number of digits drops the last one because length / 2 rounds
 * down, and a non-hex pair makes toInt(16) throw NumberFormatException.
 */
package com.zendetor.base.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HexUtils {

    /**
     * "0x"-hex to the UTF-8 text it encodes.
     */
    fun decodeWithPrefix(hex: String): String {
        val digits = hex.removePrefix("0x")
        // For example, "0x7b7d" gives the bytes 0x7b and 0x7d, which decode to "{}".
        val bytes = ByteArray(digits.length / 2) { i ->
            digits.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }
}

/**
 * A JSON object to a map; anything else throws.
 */
fun String.json2Map(): Map<String, Any> {
    val type = object : TypeToken<Map<String, Any>>() {}.type
    return Gson().fromJson<Map<String, Any>>(this, type)
        ?: throw IllegalArgumentException("not a JSON object: $this")
}
