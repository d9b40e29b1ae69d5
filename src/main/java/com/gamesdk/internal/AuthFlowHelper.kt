/*
 * Runs a TikTok authorization with PKCE and reports each stage through AuthResultCallback.
 * authorize creates a new verifier and state and sends the SHA-256 challenge of the verifier.
 * handleIntent later checks the answer's state against the stored one before handing out the auth
 * code together with the verifier. Calls must go authorize then handleIntent on the same instance,
 * because the verifier and state live only in its fields.
 */
package com.gamesdk.internal

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.tiktok.open.sdk.auth.AuthApi
import java.security.MessageDigest
import java.security.SecureRandom

interface AuthResultCallback {
    fun onSuccess(state: String, scope: String, accessToken: String, codeVerifier: String, openId: String)
    fun onError(error: String, message: String)
    fun onCancel(message: String)
    fun onStart()
    fun onRedirect(url: String)
    fun onDismiss()
}

/**
 * TikTok authorization with PKCE: a fresh code verifier and state per request, the verifier's
 * SHA-256 challenge in the request, and the answer checked against the state.
 */
class AuthFlowHelper(private val callback: AuthResultCallback) {
    private var codeVerifier = ""
    private var state = ""

    fun authorize(authApi: AuthApi, activity: Activity) {
        codeVerifier = randomUrlSafe(48)
        state = randomUrlSafe(12)
        // The challenge is the URL-safe, unpadded Base64 of the SHA-256 of the verifier's bytes.
        // The 48 random bytes behind the verifier encode to 64 characters.
        val challenge = urlSafe(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))
        callback.onStart()
        // A false return means the request never went out, so onError follows onStart with no
        // onDismiss.
        if (!authApi.authorize(AuthApi.AuthRequest(SCOPE, challenge, state))) {
            callback.onError("authorize_failed", "TikTok authorization could not start")
        }
    }

    fun handleIntent(authApi: AuthApi, intent: Intent?) {
        // A null response means the intent carried no authorization answer, and no callback runs.
        val response = authApi.getAuthResponseFromIntent(intent) ?: return
        callback.onDismiss()
        when {
            // The state check comes first, so an answer to some other request is rejected even
            // when it carries a code.
            response.state != state -> callback.onError("state_mismatch", "The authorization answer does not match the request")
            // The granted permissions go out as the scope, and openId is passed empty.
            response.authCode != null -> callback.onSuccess(state, response.grantedPermissions, response.authCode, codeVerifier, "")
            response.isCancelled -> callback.onCancel("cancelled")
            else -> callback.onError(response.errorCode ?: "", response.errorMsg ?: "")
        }
    }

    /**
     * With 12 bytes, as for state, this gives a 16-character string.
     */
    private fun randomUrlSafe(bytes: Int) = urlSafe(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun urlSafe(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val SCOPE = "user.info.basic"
    }
}
