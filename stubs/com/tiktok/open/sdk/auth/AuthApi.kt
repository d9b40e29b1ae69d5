// STAND-IN for TikTok's open SDK authorization (not served by any registry): it opens the
// stand-in sign-in screen, which answers by an intent back to the calling activity carrying an
// auth code that names the account.
package com.tiktok.open.sdk.auth

import android.app.Activity
import android.content.Intent
import standin.SignInActivity

class AuthApi(private val activity: Activity) {

    class AuthRequest(val scope: String, val codeChallenge: String, val state: String)

    private var scope = ""

    class AuthResponse(val authCode: String?, val state: String?, val grantedPermissions: String, val errorCode: String?, val errorMsg: String?) {
        val isCancelled: Boolean get() = authCode == null && errorCode == null
    }

    fun authorize(request: AuthRequest): Boolean {
        scope = request.scope
        activity.startActivity(
            SignInActivity.intent(activity, "27").putExtra("redirect", activity.javaClass.name).putExtra("state", request.state)
        )
        return true
    }

    /** The answer carried by the intent the sign-in screen sent back, or null for another intent. */
    fun getAuthResponseFromIntent(intent: Intent?): AuthResponse? {
        if (intent?.getStringExtra("type") != "27") return null
        val error = intent.getStringExtra("error")
        return AuthResponse(intent.getStringExtra("token"), intent.getStringExtra("state"), scope, error?.let { "access_denied" }, error)
    }
}
