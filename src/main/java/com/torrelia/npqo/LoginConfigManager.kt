package com.torrelia.npqo

import com.sdk.core.LoginInfoStore
import com.torrora.android.sdk.http.bean.AuthInfo
import com.torrora.android.sdk.http.bean.LoginConfig
import com.torrora.android.sdk.http.bean.UserCenterData
import org.json.JSONObject

/**
 * The server's config (defaults until SDKImpl.init loads it), the logged-in user and, while an
 * account switch is under way, the user that is about to replace it.
 */
object LoginConfigManager {
    var loginConfig = LoginConfig(JSONObject())
    var authInfo: AuthInfo? = null
    var pendingAuth: AuthInfo? = null
    var userCenterData: UserCenterData? = null
    var productCode = ""
    var channelCode = ""

    /** The outcome of the last email bind: 1 bound, -1 failed, 0 closed. */
    var bindStatus = 0
        private set

    /** The session token of the logged-in user. */
    val authToken: String? get() = authInfo?.token
    val gameUserData: AuthInfo? get() = authInfo

    fun getAgreement() = loginConfig
    fun getConfig() = loginConfig
    fun getConfigData() = loginConfig
    fun loginData() = loginConfig
    fun getUserData() = authInfo
    fun getUserInfo() = authInfo
    fun isLoggedIn() = authInfo != null

    /** Makes the user of a confirmed switch the current one. */
    fun commitSwitch() {
        pendingAuth?.let { authInfo = it }
        pendingAuth = null
    }

    fun updateBindStatus(status: Int) {
        bindStatus = status
    }

    /** A login answer: the user becomes current (and its session is kept), or pending. */
    fun onLogin(data: JSONObject, pending: Boolean) {
        val user = AuthInfo(data)
        if (pending) {
            pendingAuth = user
        } else {
            authInfo = user
            LoginInfoStore.save(user.token)
        }
    }

    fun endSession() {
        authInfo = null
        pendingAuth = null
        userCenterData = null
        LoginInfoStore.clear()
    }
}
