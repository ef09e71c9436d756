/*
 * Wraps a JSON-over-HTTP account API. Register and login store a bearer token in private
 * preferences, and later calls read it to authorize themselves. Every endpoint goes through
 * request, which runs on the IO dispatcher, attaches the hashed device id and throws
 * AccountException on non-2xx replies; parseAccount then maps the account object. Usage takes two
 * steps: reserve returns an id that finish must receive with the completed count. A 401 on an
 * authenticated call clears the token, so hasSession turns false.
 */
package com.brilevan.app

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AccountClient(context: Context) {
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("account", Context.MODE_PRIVATE)

    // Stable per-install identifier: hash of package name and ANDROID_ID.
    private val deviceId by lazy {
        // A null ANDROID_ID becomes empty, so the hash is still computed, over the package name
        // and a trailing colon only.
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        sha256("${app.packageName}:$androidId")
    }

    /**
     * True whenever a non-blank token is stored; the server is not asked whether it is still
     * valid.
     */
    val hasSession: Boolean
        get() = !preferences.getString("token", null).isNullOrBlank()

    suspend fun register(username: String, password: String): AccountInfo {
        return auth("register", username, password)
    }

    suspend fun login(username: String, password: String): AccountInfo {
        return auth("login", username, password)
    }

    /**
     * The device id travels in both this body and the X-Device-Id header set by request.
     */
    private suspend fun auth(action: String, username: String, password: String): AccountInfo {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("deviceId", deviceId)
        val data = request("/auth/$action", "POST", body, authenticated = false)
        // The token is saved before the account is parsed, so a malformed account object still
        // leaves the session stored.
        preferences.edit().putString("token", data.getString("token")).apply()
        return parseAccount(data.getJSONObject("account"))
    }

    suspend fun account(): AccountInfo = parseAccount(request("/account", "GET"))

    suspend fun activate(code: String): AccountInfo {
        val body = JSONObject().put("code", code)
        return parseAccount(request("/cards/activate", "POST", body).getJSONObject("account"))
    }

    suspend fun reserve(count: Int): Reservation {
        val body = JSONObject().put("count", count)
        val data = request("/usage/reserve", "POST", body)
        return Reservation(data.getString("reservationId"), parseAccount(data.getJSONObject("account")))
    }

    suspend fun finish(reservationId: String, completed: Int): AccountInfo {
        val body = JSONObject().put("reservationId", reservationId).put("completed", completed)
        return parseAccount(request("/usage/finish", "POST", body).getJSONObject("account"))
    }

    fun logout() {
        preferences.edit().remove("token").apply()
    }

    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL("$BASE_URL$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Device-Id", deviceId)
        if (authenticated) {
            // Fails before any network traffic when no token is stored, reusing status 401 like a
            // server rejection.
            val token = preferences.getString("token", null) ?: throw AccountException("请先登录", 401)
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        try {
            val status = connection.responseCode
            // Error replies are read from errorStream, which may be null; that case yields empty
            // text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Unparseable or empty bodies become an empty object, so the error path falls back to
            // the HTTP-status message.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (status !in 200..299) {
                if (status == 401 && authenticated) logout()
                throw AccountException(json.optString("error", "服务器请求失败：HTTP $status"), status)
            }
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * getString and getInt throw JSONException when username, trialRemaining or credits is
     * missing; the other three fields fall back to defaults.
     */
    private fun parseAccount(json: JSONObject): AccountInfo {
        return AccountInfo(
            username = json.getString("username"),
            trialRemaining = json.getInt("trialRemaining"),
            credits = json.getInt("credits"),
            price = json.optDouble("price", 19.9),
            cardUses = json.optInt("cardUses", 50),
            registeredAt = json.optLong("registeredAt", 0L),
        )
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val BASE_URL = "https://license-server.example/license-api"
    }
}
