/*
 * Reads an optional JSON field as trimmed, non-blank text, or null.
 */
package com.belmeza.messenger

import org.json.JSONObject

fun JSONObject.optionalText(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).trim().takeIf(String::isNotEmpty) else null
