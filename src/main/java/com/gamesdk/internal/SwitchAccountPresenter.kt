package com.gamesdk.internal

import com.sdk.core.ApiClient
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.LoginTracker
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.user.activity.UserCenterActivity
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/** Logins of the login and switch screens, as the pending user, and the password reset. */
class SwitchAccountPresenter(private val view: ViewCallback) {

    interface ViewCallback {
        fun onSendCodeSuccess(account: String, type: Int)
        fun onSendCodeFail(account: String, type: Int, message: String)
        fun onLoginSuccess()
        fun onLoginFail(error: String)
        fun onTwitterLoginUnsupported()
        fun onTapTapLoginUnsupported()
    }

    private var codeAccount = ""
    private var codeType = 4

    fun login(account: String, password: String) =
        ApiClient.login("/login/password", mapOf("account" to account, "password" to password), true, { view.onLoginFail(it.message) }) {
            view.onLoginSuccess()
        }

    fun loginWithToken(name: String?, type: String?, token: String?, openId: String?, unionId: String?) =
        ApiClient.thirdLogin(name, type, token, openId, unionId, true, { view.onLoginFail(it.message) }) { view.onLoginSuccess() }

    /** Mails a code to the account (type 4: password reset). */
    fun sendCode(account: String, type: Int) {
        codeAccount = account
        codeType = type
        ApiClient.sendCode(account, type, { view.onSendCodeFail(account, type, it.message) }) {
            view.onSendCodeSuccess(account, type)
        }
    }

    /** Mails the last code again. */
    fun requestCode() = sendCode(codeAccount, codeType)

    /** Resets the password with the mailed code, then logs in with it. */
    fun commitAccount(account: String, password: String, code: String) =
        ApiClient.post("/password/reset", mapOf("account" to account, "code" to code, "password" to password), { view.onLoginFail(it.message) }) {
            login(account, password)
        }

    fun getLoginUid(): String = LoginConfigManager.pendingAuth?.uid ?: ""

    fun reportSwitchResult(result: JSONObject?) = LoginTracker.logSwitchResult(result)

    /**
     * The switch is committed: the previous user's account center closes and the game is told
     * that the new user logged in.
     */
    fun onSwitchConfirmed() {
        EventBus.getDefault().post(UserCenterActivity.CloseEvent())
        val user = LoginConfigManager.getUserInfo()
        reportSwitchResult(JSONObject().put("uid", user?.uid).put("username", user?.username))
        SDKImpl.getInstance().loginFinishNotifyGame(QGUserHolder().apply { stateCode = 1 })
    }
}
