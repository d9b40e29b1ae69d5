package com.gamesdk.internal

/** What the login and reset-password fragments ask of the screen that hosts them. */
interface AccountFragmentHost {
    fun showResetOne()
    fun sendVerificationCode()
    fun verifyCode(verifyCode: String, type: Int)
    fun commitAccount(account: String, pw: String, captcha: String)
    fun login(account: String, password: String)
    fun showLogin(type: Int)
    fun loginWithToken(type: String, token: String, openId: String, unionId: String, name: String)
    fun cancelSwitch()
    fun showMessage(message: String)
    fun popFragment()
}
