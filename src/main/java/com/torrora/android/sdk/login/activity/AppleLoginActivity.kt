/*
 * Runs a third-party sign-in screen that has no layout of its own. It shows a loading indicator
 * and first tries to restore the session from the last stored auth token through
 * ThirdLoginPresenter. AppleLoginHelper's sign-in flow starts only when auto-login is disabled, no
 * token is stored, or auto-login fails. Credentials from that flow go to the presenter's
 * thirdLogin, which reports back through this activity's onLoginSuccess or onLoginFailed. Every
 * outcome finishes the activity.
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
import com.torrelia.npqo.AppleLoginHelper
import com.sdk.core.LoginCallback
import com.sdk.core.LoginInfoStore
import com.sdk.core.ThirdLoginPresenter

class AppleLoginActivity : MvpBaseActivity<ThirdLoginPresenter>(), ThirdLoginPresenter.LoginView {

    companion object {

        @JvmStatic
        fun start(activity: Activity) {
            val intent = Intent(activity, AppleLoginActivity::class.java)
            activity.startActivity(intent)
        }

    }

    override fun createPresenter(): ThirdLoginPresenter = ThirdLoginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shown before branching, so it covers both the auto-login request and the sign-in flow;
        // only the success callbacks and onLoginFailed dismiss it.
        showLoading("")
        if (!SDKImpl.getInstance().getConfig().noAutoLogin()) {
            val info = LoginInfoStore.getLastLoginInfo()
            // The return stops the sign-in flow from starting while auto-login is pending;
            // onAutoLoginFailed starts it later if needed.
            if (!TextUtils.isEmpty(info.lastAuthToken)) {
                presenter.autoLogin(info.lastAuthToken)
                return
            }
        }
        setupAuthCallback()
    }
    
    override fun onLoginFailed(msg: String) {
        dismissLoading()
        notifyLoginResult(msg, false)
    }

    /**
     * The loading indicator stays up and the sign-in flow begins only now, so the auto-login
     * attempt and the sign-in flow never run at the same time.
     */
    override fun onAutoLoginFailed(msg: String) {
        setupAuthCallback()
    }

    /**
     * 通知登录结果并处理后续流程
     * @param msg 错误信息
     * @param isCancel 是否为取消操作
     */
    private fun notifyLoginResult(msg: String, isCancel: Boolean) {
        // With no login view configured, the game receives the outcome directly: stateCode 2 for
        // cancel, or 3 with the message for failure. Otherwise the user is sent to
        // HWLoginActivity, and msg and isCancel are not used.
        if (SDKImpl.getInstance().getConfig().isNoLoginView) {
            // 无登录界面模式
            val holder = QGUserHolder()
            if (isCancel) {
                // 取消登录
                holder.stateCode = 2
            } else {
                // 登录失败
                holder.stateCode = 3
                holder.msg = msg
            }
            SDKImpl.getInstance().loginFinishNotifyGame(holder)
        } else {
            // 传统登录界面模式
            HWLoginActivity.start(this, false)
        }
        // Runs on both branches, so every failure or cancel path closes this screen.
        finish()
    }

    /**
     * 设置Apple登录回调
     */
    private fun setupAuthCallback() {
        AppleLoginHelper.login(this, object : LoginCallback() {
            // The presenter receives the account name as its first argument, followed by type,
            // token, openId and secret.
            override fun onSuccess(type: String?, token: String?, openId: String?, secret: String?, name: String?) {
                super.onSuccess(type, token, openId, secret, name)
                presenter.thirdLogin(name, type, token, openId, secret)
            }

            override fun onCancel(type: String) {
                super.onCancel(type)
                // Only isCancel matters here, because the cancel branch of notifyLoginResult never
                // copies msg into the holder.
                notifyLoginResult("cancel", true)
            }

            override fun onFailed(type: String, error: String) {
                super.onFailed(type, error)
                notifyLoginResult(error, false)
            }
        })
    }

    /**
     * Reports stateCode 1 with no message, the same result that onAutoLoginSuccess sends.
     */
    override fun onLoginSuccess() {
        // 登录成功，隐藏加载提示框并通知游戏
        dismissLoading()
        val holder = QGUserHolder()
        holder.stateCode = 1
        SDKImpl.getInstance().loginFinishNotifyGame(holder)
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

}
