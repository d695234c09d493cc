/*
 * Returns the parsed root when "ok" is true, while a missing or false "ok" throws
 * MessengerApiException with the server error or a default message.
 */
package com.belmeza.messenger.data

import org.json.JSONObject

object ApiResponseParser {
    fun requireSuccess(rawResponse: String): JSONObject {
        val root = JSONObject(rawResponse)
        if (!root.optBoolean("ok")) {
            throw MessengerApiException(root.optString("error", "Неизвестная ошибка сервера"))
        }
        return root
    }
}
