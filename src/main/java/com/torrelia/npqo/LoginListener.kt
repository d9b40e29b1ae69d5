package com.torrelia.npqo

import com.gamesdk.internal.AccountFragmentHost
import com.sdk.core.LoginInfoStore
import com.torrora.android.sdk.http.bean.InitData

/** What the login fragment reports; by default each report goes to the host's matching action. */
interface LoginListener : AccountFragmentHost {

    fun onLoginSuccess(uid: String, userName: String, accessToken: String, appToken: String, openType: String) =
        loginWithToken(openType, accessToken, uid, appToken, userName)

    /** The provider sign-in was cancelled: the login screen stays as it is. */
    fun onLoginCancel() {}

    fun onLoginError(message: String) = showMessage(message)

    fun onGuestLogin() {
        val deviceId = LoginInfoStore.deviceId()
        loginWithToken(InitData.TYPE_GUEST, deviceId, deviceId, "", "")
    }

    fun onForgotPassword() = showResetOne()

    fun onAccountLogin(account: String, password: String) = login(account, password)

    fun onBack() = cancelSwitch()
}
