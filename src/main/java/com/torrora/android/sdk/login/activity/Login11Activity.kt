/*
 * Runs a third-party sign-in screen whose sign-in comes from a Login11Helper instance. Like the
 * other login screens, it shows loading and tries the stored auth token through
 * ThirdLoginPresenter first. It falls back to helper.login when auto-login is skipped or fails.
 * The nested LoginCallback forwards credentials to presenter.thirdLogin, or sends cancel and
 * failure into notifyLoginResult. Every outcome finishes the activity.
 */
package com.torrora.android.sdk.login.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.login.HWLoginActivity
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.sdk.core.Login11Helper
import com.sdk.core.LoginInfoStore
import com.sdk.core.ThirdLoginPresenter

class Login11Activity : MvpBaseActivity<ThirdLoginPresenter>(), ThirdLoginPresenter.LoginView {

    /**
     * Lazy, so register runs once, on the first helper.login call, which comes from onCreate or
     * onAutoLoginFailed.
     */
    private val helper: Login11Helper by lazy {
        Login11Helper().apply {
            register(this@Login11Activity, LoginCallback(this@Login11Activity))
        }
    }

    /**
     * Holds a reference to the activity and reaches its private notifyLoginResult, which a nested
     * class may call.
     */
    private class LoginCallback(private val activity: Login11Activity) : com.sdk.core.LoginCallback() {
        override fun onSuccess(type: String?, token: String?, openId: String?, secret: String?, name: String?) {
            super.onSuccess(type, token, openId, secret, name)
            // Shows loading again before the thirdLogin request, since this callback can run after
            // the fallback sign-in has started.
            activity.showLoading("")
            activity.presenter.thirdLogin(name, type, token, openId, secret)
        }

        override fun onCancel(type: String) {
            super.onCancel(type)
            activity.notifyLoginResult("cancel", true)
        }

        override fun onFailed(type: String, error: String) {
            super.onFailed(type, error)
            activity.notifyLoginResult(error, false)
        }
    }

    override fun createPresenter(): ThirdLoginPresenter = ThirdLoginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading("")
        if (!SDKImpl.getInstance().getConfig().noAutoLogin()) {
            val info = LoginInfoStore.getLastLoginInfo()
            if (!TextUtils.isEmpty(info.lastAuthToken)) {
                presenter.autoLogin(info.lastAuthToken)
                // The return keeps helper.login from running until onAutoLoginFailed decides it is
                // needed.
                return
            }
        }

        helper.login(this)
    }

    override fun onLoginFailed(msg: String) {
        dismissLoading()
        notifyLoginResult(msg, false)
    }

    override fun onAutoLoginFailed(msg: String) {
        // The first helper access here also performs the lazy registration if onCreate returned
        // early.
        helper.login(this)
    }

    private fun notifyLoginResult(msg: String, isCancel: Boolean) {
        // Without a login view, cancel reports stateCode 2 and failure reports 3 with its message.
        // Otherwise HWLoginActivity opens and both arguments are ignored.
        if (SDKImpl.getInstance().getConfig().isNoLoginView) {
            val holder = QGUserHolder()
            if (isCancel) {
                holder.stateCode = 2
            } else {
                holder.stateCode = 3
                holder.msg = msg
            }
            SDKImpl.getInstance().loginFinishNotifyGame(holder)
        } else {
            HWLoginActivity.start(this, false)
        }
        // Runs on both branches, so this screen never stays open after a failure or cancel.
        finish()
    }

    override fun onAutoLoginSuccess() {
        // 自动登录成功，隐藏加载提示框并通知游戏
        dismissLoading()
        val holder = QGUserHolder()
        holder.stateCode = 1
        SDKImpl.getInstance().loginFinishNotifyGame(holder)
        finish()
    }

    override fun onLoginSuccess() {
        // 登录成功，隐藏加载提示框并通知游戏
        dismissLoading()
        val holder = QGUserHolder()
        holder.stateCode = 1
        SDKImpl.getInstance().loginFinishNotifyGame(holder)
        finish()
    }

    companion object {

        fun start(activity: Activity) {
            val intent = Intent(activity, Login11Activity::class.java)
            activity.startActivity(intent)
        }

    }

}
