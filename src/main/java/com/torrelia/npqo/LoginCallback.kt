package com.torrelia.npqo

/**
 * The one callback of every provider sign-in helper. A helper reports the signed-in provider
 * account (or the cancel, or the error) through all three families at once; each user overrides
 * the family it needs.
 */
open class LoginCallback {
    open fun onSuccess(type: String?, token: String?, openId: String?, secret: String?, name: String?) {}
    open fun onCancel(type: String) {}
    open fun onFailed(type: String, error: String) {}

    open fun onLoginSuccess(uid: String, userName: String, accessToken: String, appToken: String, openType: String) {}
    open fun onLoginCancel(openType: String) {}
    open fun onLoginError(openType: String, message: String) {}

    open fun onBindSuccess(buid: String?, openId: String?, openIdKey: String?, openToken: String?, openType: String?) {}
    open fun onBindCancel(openType: String) {}
    open fun onBindError(openType: String, message: String) {}
}
