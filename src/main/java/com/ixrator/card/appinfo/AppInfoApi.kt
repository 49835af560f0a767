/*
 * Fetches the latest app info with an authenticated GET, converts the JSON body into plain maps
 * and lists, and hands it to AppInfoParser. Every failure surfaces as AppInfoApiException: HTTP
 * errors carry the status and the body's "code", and any other exception becomes "NETWORK" with a
 * null status. The connection is disconnected on every path.
 */
package com.ixrator.card.appinfo

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object AppInfoApi {

    class AppInfoApiException(
        val httpStatus: Int?,
        val errorCode: String?,
        message: String,
    ) : Exception(message)

    fun latest(
        baseUrl: String,
        token: String,
    ): AppInfoDto? {
        val endpoint = baseUrl.trimEnd('/') + "/app-info/latest"
        val connection = URL(endpoint).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 60_000
                // A redirect is not followed; its 3xx status falls into the error branch below.
                instanceFollowRedirects = false
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-App-Version", "0.10.6")
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing stream reads as empty text.
            val text = stream?.use { input -> input.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (status !in 200..299) {
                // A body that is not JSON yields "UNKNOWN".
                val code = runCatching { JSONObject(text).optString("code") }.getOrNull() ?: "UNKNOWN"
                throw AppInfoApiException(status, code, "http_$status")
            }
            // A successful but blank body means no app info and returns null.
            if (text.isBlank()) return null
            return AppInfoParser.parse(jsonObjectToMap(JSONObject(text)))
        } catch (e: AppInfoApiException) {
            throw e
        } catch (e: Exception) {
            // This also catches JSON parse errors in a 2xx body and any exception thrown by the
            // parser.
            throw AppInfoApiException(null, "NETWORK", e.message ?: "network_error")
        } finally {
            connection.disconnect()
        }
    }

    private fun jsonObjectToMap(obj: JSONObject): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        obj.keys().forEach { key ->
            out[key] = jsonValueToPlain(obj.get(key))
        }
        return out
    }

    /**
     * Recurses through nested objects and arrays; other values, including JSONObject.NULL, pass
     * through unchanged.
     */
    private fun jsonValueToPlain(value: Any?): Any? {
        return when (value) {
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> (0 until value.length()).map { idx -> jsonValueToPlain(value.get(idx)) }
            else -> value
        }
    }
}
