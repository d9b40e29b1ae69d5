/*
 * Provides the presenters of the sign-in, bind, password and account-center screens. Each one
 * calls ApiClient and turns the answer into calls on its screen's view interface, always
 * asynchronously and on the main thread. Every login here goes through ApiClient.login with
 * pending false, so a success makes the answered user the current one. The private autoLogin is
 * shared by the two login presenters.
 */
package com.sdk.core

import com.torrelia.npqo.LoginConfigManager
import com.torrora.android.sdk.http.bean.UserCenterData

/** Logs in with the stored session token; a refused token is forgotten. */
private fun autoLogin(token: String?, onFailed: (String) -> Unit, onSuccess: () -> Unit) =
    ApiClient.login("/login/token", mapOf("token" to token), false, {
        // A refused token is cleared from LoginInfoStore before the view hears of it, so
        // getLastLoginInfo no longer returns it.
        LoginInfoStore.clear()
        onFailed(it.message)
    }, onSuccess)

/** Session and provider logins of the stand-alone sign-in screens. */
class ThirdLoginPresenter(private val view: LoginView) {

    interface LoginView {
        fun onLoginSuccess()
        fun onLoginFailed(msg: String)
        fun onAutoLoginSuccess()
        fun onAutoLoginFailed(msg: String)
    }

    // Success and failure both go to the auto-login callbacks, kept apart from thirdLogin's.
    fun autoLogin(token: String?) = autoLogin(token, view::onAutoLoginFailed, view::onAutoLoginSuccess)

    fun thirdLogin(name: String?, type: String?, token: String?, openId: String?, unionId: String?) =
        ApiClient.thirdLogin(name, type, token, openId, unionId, false, { view.onLoginFailed(it.message) }, view::onLoginSuccess)
}

/** Login by a code mailed to an address. */
class EmailCodeLoginPresenter(private val view: LoginView) {

    interface LoginView {
        fun onLoginSuccess()
        fun onLoginFailed(msg: String)
        fun onAutoLoginFailed(msg: String)
        fun onSendCodeSuccess(email: String, sendType: Int)
        fun onSendCodeFailed(email: String, sendType: Int, error: String)
    }

    /**
     * A successful auto-login is reported as an ordinary onLoginSuccess; only a failure has its
     * own callback.
     */
    fun autoLogin(token: String?) = autoLogin(token, view::onAutoLoginFailed, view::onLoginSuccess)

    fun sendCode(email: String, type: Int) =
        ApiClient.sendCode(email, type, { view.onSendCodeFailed(email, type, it.message) }) {
            view.onSendCodeSuccess(email, type)
        }

    fun login(email: String, code: String) =
        ApiClient.login("/login/code", mapOf("email" to email, "code" to code), false, { view.onLoginFailed(it.message) }, view::onLoginSuccess)
}

/** Binds an email (with a mailed code) and a password to the logged-in account. */
class BindEmailPresenter(private val view: View) {

    interface View {
        fun onCodeSent()
        fun onCodeFailed(error: ApiError)
        fun onBindSuccess()
        fun onBindFailed(error: ApiError)
    }

    /**
     * Errors pass through as ApiError, keeping the server's code.
     */
    fun requestVerifyCode(email: String, type: Int) =
        ApiClient.sendCode(email, type, view::onCodeFailed, view::onCodeSent)

    fun bindEmail(email: String, code: String, password: String) =
        ApiClient.login("/bind/email", mapOf("email" to email, "code" to code, "password" to password), false, view::onBindFailed, view::onBindSuccess)
}

/**
 * Changes the password using a plain post, so on success the current user data is left as it is.
 */
class ChangePwdPresenter(private val view: View) {

    interface View {
        fun onChangeSuccess()
        fun showError(msg: String)
    }

    fun changePassword(oldPwd: String, newPwd: String) =
        ApiClient.post("/password/change", mapOf("old" to oldPwd, "new" to newPwd), { view.showError(it.message) }) { view.onChangeSuccess() }
}

/** The account center's data from the server: the wallet. */
class UserCenterPresenter(private val view: ViewCallback) {

    interface ViewCallback {
        fun onUserCenterDataLoaded()
        fun onUserCenterDataFailed(message: String)
    }

    fun loadUserCenterData() =
        ApiClient.post("/user/wallet", emptyMap(), { view.onUserCenterDataFailed(it.message) }) {
            // The wallet data is stored in LoginConfigManager.userCenterData before the view is
            // told, so the view can read it from there.
            LoginConfigManager.userCenterData = UserCenterData(it)
            view.onUserCenterDataLoaded()
        }
}
