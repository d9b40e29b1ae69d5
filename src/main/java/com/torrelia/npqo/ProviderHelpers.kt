/*
 * Starts a provider sign-in and turns its answer into LoginCallback calls. ProviderSignIn starts
 * SignInActivity in one of two ways. forResult hands the answer back as an activity result, which
 * ResultLoginHelper subclasses receive only when the caller forwards onActivityResult.
 * withCallback receives it in a lambda, which the CallbackLoginHelper subclasses and the objects
 * at the end use. Either way, report calls the success, cancel or error method of all three
 * callback families in turn. Each helper keeps one callback, and it must be set before the answer
 * arrives, or report drops the answer.
 */
package com.torrelia.npqo

import android.app.Activity
import android.content.Intent
import com.torrora.android.sdk.http.bean.InitData
import standin.SignInActivity

/**
 * The provider sign-in (the provider SDKs' stand-in in stubs/) and the report of its answer: the
 * signed-in account (type, openId, name, token, secret), the cancel or the error, through all three
 * LoginCallback families at once.
 */
internal object ProviderSignIn {
    /**
     * With a null activity nothing starts and no callback ever fires.
     */
    fun forResult(activity: Activity?, type: String, requestCode: Int) {
        if (activity != null) SignInActivity.startForResult(activity, type, requestCode)
    }

    fun withCallback(activity: Activity?, type: String, callback: LoginCallback?) {
        // The lambda captures the callback passed now, so replacing a helper's callback later does
        // not change where this answer goes.
        if (activity != null) SignInActivity.start(activity, type) { resultCode, data -> report(callback, type, resultCode, data) }
    }

    fun report(callback: LoginCallback?, type: String, resultCode: Int, data: Intent?) {
        // With no callback, every result is dropped silently.
        callback ?: return
        when (resultCode) {
            Activity.RESULT_OK -> {
                // The uid extra is a long turned into text: 42 gives "42", a missing extra gives
                // "-1", and a null Intent gives "null".
                val openId = data?.getLongExtra("uid", -1L).toString()
                val name = data?.getStringExtra("name") ?: ""
                val token = data?.getStringExtra("token") ?: ""
                val secret = data?.getStringExtra("secret") ?: ""
                callback.onSuccess(type, token, openId, secret, name)
                // The same values are spread over different parameter names: openId fills uid, the
                // secret fills appToken and the token fills accessToken. For bind, openId fills
                // both buid and openId, and the secret becomes openIdKey.
                callback.onLoginSuccess(openId, name, token, secret, type)
                callback.onBindSuccess(openId, openId, secret, token, type)
            }
            Activity.RESULT_CANCELED -> {
                callback.onCancel(type)
                callback.onLoginCancel(type)
                callback.onBindCancel(type)
            }
            else -> {
                val error = data?.getStringExtra("error") ?: ""
                callback.onFailed(type, error)
                callback.onLoginError(type, error)
                callback.onBindError(type, error)
            }
        }
    }
}

/** A provider whose answer comes back as an activity result, which the caller forwards. */
open class ResultLoginHelper internal constructor(private val type: String, private val requestCode: Int) {
    private var callback: LoginCallback? = null

    fun setCallback(callback: LoginCallback?) {
        this.callback = callback
    }

    /**
     * The activity is not used; only the callback is kept.
     */
    fun initialize(activity: Activity, callback: LoginCallback) = setCallback(callback)

    fun login(activity: Activity?) = ProviderSignIn.forResult(activity, type, requestCode)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored, so one onActivityResult can be forwarded
        // to several helpers.
        if (requestCode == this.requestCode) ProviderSignIn.report(callback, type, resultCode, data)
    }
}

/** A provider whose SDK calls the helper back. */
open class CallbackLoginHelper internal constructor(private val type: String) {
    private var callback: LoginCallback? = null

    fun initialize(activity: Activity, callback: LoginCallback) {
        this.callback = callback
    }

    fun login(activity: Activity?) = ProviderSignIn.withCallback(activity, type, callback)

    /**
     * This overload uses the given callback for this sign-in only and does not store it.
     */
    fun login(activity: Activity, callback: LoginCallback) = ProviderSignIn.withCallback(activity, type, callback)
}

/**
 * Each result-based helper has its own request code (1201 to 1204) so forwarded results don't
 * cross.
 */
class FacebookLoginManager : ResultLoginHelper("6", 1201)

class TwitterLoginHelper : ResultLoginHelper("10", 1203)

class LineLoginHelper : ResultLoginHelper("11", 1204)

/** Facebook through its SDK's callback (the login screen's Naver button starts it). */
class FbLoginManager : CallbackLoginHelper("6")

class TapTapLoginHelper : CallbackLoginHelper("21")

object GoogleLoginHelper {
    private val helper = ResultLoginHelper("8", 1202)

    /**
     * Each call replaces the callback of the previous Google login.
     */
    fun login(activity: Activity, callback: LoginCallback) {
        helper.setCallback(callback)
        helper.login(activity)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        helper.onActivityResult(requestCode, resultCode, data)
}

/** Play Games sign-in. */
object QooLoginHelper {
    fun login(activity: Activity, callback: LoginCallback) = ProviderSignIn.withCallback(activity, "17", callback)
}

/** Qoo sign-in. */
object AccountLoginHelper {
    fun login(activity: Activity, callback: LoginCallback) = ProviderSignIn.withCallback(activity, InitData.TYPE_QOO, callback)
}

object AppleLoginHelper {
    fun login(activity: Activity, callback: LoginCallback) = ProviderSignIn.withCallback(activity, "16", callback)
}
