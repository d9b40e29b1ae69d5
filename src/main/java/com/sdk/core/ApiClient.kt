package com.sdk.core

import android.os.Handler
import android.os.Looper
import com.torrelia.npqo.LoginConfigManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The account server client: a JSON POST to ServerConfig.baseUrl off the main thread, with the
 * session and the game's codes; the answer's data, or its error as ApiError, on the main thread.
 */
object ApiClient {
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(path: String, params: Map<String, Any?>, onError: (ApiError) -> Unit, onSuccess: (JSONObject) -> Unit) {
        val body = JSONObject(params.filterValues { it != null })
            .put("session", LoginConfigManager.authToken)
            .put("productCode", LoginConfigManager.productCode)
            .put("channelCode", LoginConfigManager.channelCode)
        val url = ServerConfig.baseUrl + path
        executor.execute {
            val answer = try {
                JSONObject(request(url, body.toString()))
            } catch (e: Exception) {
                JSONObject().put("code", -1).put("message", e.message ?: e.toString())
            }
            mainHandler.post {
                if (answer.optInt("code", -1) == 0) onSuccess(answer.optJSONObject("data") ?: JSONObject())
                else onError(ApiError(answer.optInt("code", -1), answer.optString("message")))
            }
        }
    }

    /** A call answered with a user: it becomes the current user (or the pending one of a switch). */
    fun login(path: String, params: Map<String, Any?>, pending: Boolean = false, onError: (ApiError) -> Unit, onSuccess: () -> Unit) =
        post(path, params, onError) {
            LoginConfigManager.onLogin(it, pending)
            onSuccess()
        }

    /** Mails a code of a type (2 bind, 4 password reset, 6 login, 7 email change) to an account's address. */
    fun sendCode(account: String, type: Int, onError: (ApiError) -> Unit, onSuccess: () -> Unit) =
        post("/code/send", mapOf("account" to account, "type" to type), onError) { onSuccess() }

    /** Login with a provider account (or as a guest). */
    fun thirdLogin(name: String?, type: String?, token: String?, openId: String?, unionId: String?, pending: Boolean,
                   onError: (ApiError) -> Unit, onSuccess: () -> Unit) =
        login("/login/third", mapOf("name" to name, "type" to type, "token" to token, "openId" to openId, "unionId" to unionId),
            pending, onError, onSuccess)

    private fun request(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
