package com.sdk.core

import android.app.Activity
import android.content.Intent
import com.torrelia.npqo.LoginFailedEvent
import com.torrelia.npqo.ProviderSignIn
import com.torrora.android.sdk.base.BaseActivity
import com.torrora.android.sdk.user.BindEmailActivity
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/** A bind row of the account center: binds an unbound login, unbinds a bound one. */
object ThirdBindHelper {
    fun onBindClick(activity: Activity, isBound: Boolean, type: String) {
        when {
            isBound -> BindResultHandler.unbind(type)
            type == "13" -> BindEmailActivity.start(activity)
            else -> ProviderSignIn.forResult(activity, type, BindResultHandler.REQUEST_BIND)
        }
    }
}

/**
 * Binds the provider account of a sign-in (request 506) and unbinds; either ends in
 * "action.userinfo_update", or "action.show_alert" with the server's message.
 */
object BindResultHandler {
    const val REQUEST_BIND = 506
    private var host: WeakReference<Activity>? = null

    /** The account center whose loading an unbind shows. */
    fun attach(activity: Activity) {
        host = WeakReference(activity)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_BIND || resultCode != Activity.RESULT_OK || data == null) return
        ProviderSignIn.report(object : LoginCallback() {
            override fun onSuccess(type: String?, token: String?, openId: String?, secret: String?, name: String?) =
                update("/bind/third", mapOf("type" to type, "openId" to openId, "token" to token, "name" to name))
        }, data.getStringExtra("type") ?: "", resultCode, data)
    }

    fun unbind(type: String) {
        (host?.get() as? BaseActivity)?.showLoading("")
        update("/bind/unbind", mapOf("type" to type))
    }

    private fun update(path: String, params: Map<String, Any?>) =
        ApiClient.login(path, params, false, { EventBus.getDefault().post(LoginFailedEvent("action.show_alert", it.message)) }) {
            EventBus.getDefault().post(LoginFailedEvent("action.userinfo_update"))
        }
}

/** Line sign-in through its SDK's callback. */
class Login11Helper {
    private var callback: LoginCallback? = null

    fun register(activity: Activity, callback: LoginCallback) {
        this.callback = callback
    }

    fun login(activity: Activity) = ProviderSignIn.withCallback(activity, "11", callback)
}
