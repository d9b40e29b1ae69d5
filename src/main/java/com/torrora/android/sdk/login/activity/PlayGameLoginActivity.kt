/*
 * Runs a third-party sign-in screen driven by QooLoginHelper. On creation it shows loading and
 * tries the last stored auth token through ThirdLoginPresenter. It starts the QooLoginHelper flow
 * only if auto-login is off, no token exists, or the attempt fails. Credentials from that flow are
 * sent to presenter.thirdLogin, whose callbacks report to the game. Every outcome finishes the
 * activity.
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
import com.sdk.core.LoginCallback
import com.sdk.core.LoginInfoStore
import com.torrelia.npqo.QooLoginHelper
import com.sdk.core.ThirdLoginPresenter

class PlayGameLoginActivity : MvpBaseActivity<ThirdLoginPresenter>(), ThirdLoginPresenter.LoginView {

    companion object {

        fun start(activity: Activity) {
            val intent = Intent(activity, PlayGameLoginActivity::class.java)
            activity.startActivity(intent)
        }

    }

    override fun createPresenter(): ThirdLoginPresenter = ThirdLoginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers the auto-login request first; the same indicator remains while the sign-in flow
        // runs after a failed auto-login.
        showLoading("")
        if (!SDKImpl.getInstance().getConfig().noAutoLogin()) {
            val info = LoginInfoStore.getLastLoginInfo()
            if (!TextUtils.isEmpty(info.lastAuthToken)) {
                presenter.autoLogin(info.lastAuthToken)
                // Returning here keeps the sign-in flow from starting alongside auto-login;
                // onAutoLoginFailed launches it if the token is rejected.
                return
            }
        }
        setupAuthCallback()

    }

    override fun onLoginFailed(msg: String) {
        // 错误处理逻辑
        dismissLoading()
        // Treated as a failure, so with no login view the game gets stateCode 3 with this message.
        notifyLoginResult(msg, false)
    }

    override fun onAutoLoginFailed(msg: String) {
        // Loading is left showing, and the sign-in flow replaces the rejected auto-login.
        setupAuthCallback()
    }

    override fun onAutoLoginSuccess() {
        // 自动登录成功，隐藏加载提示框并通知游戏
        dismissLoading()
        val holder = QGUserHolder()
        // stateCode 1 with no message, the same value that onLoginSuccess reports.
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



    /**
     * 通知登录结果并处理后续流程
     * @param msg 错误信息
     * @param isCancel 是否为取消操作
     */
    private fun notifyLoginResult(msg: String, isCancel: Boolean) {
        // Chooses between reporting straight to the game (cancel gives 2; failure gives 3 plus
        // msg) and sending the user to HWLoginActivity, where msg and isCancel are not used.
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
        // Executed on both branches, so the activity always closes after cancel or failure.
        finish()
    }

    private fun setupAuthCallback() {
        QooLoginHelper.login(this, object : LoginCallback() {
            override fun onSuccess(type: String?, token: String?, openId: String?, secret: String?, name: String?) {
                super.onSuccess(type, token, openId, secret, name)
                // Shows loading again before the thirdLogin request; it stays up until
                // onLoginSuccess or onLoginFailed dismisses it.
                showLoading("")
                presenter.thirdLogin(name, type, token, openId, secret)
            }

            override fun onCancel(type: String) {
                super.onCancel(type)
                // The "cancel" text is never delivered, because the cancel branch sets only
                // stateCode 2.
                notifyLoginResult("cancel", true)
            }

            override fun onFailed(type: String, error: String) {
                super.onFailed(type, error)
                // The helper's error text becomes the message for stateCode 3 when no login view
                // is configured.
                notifyLoginResult(error, false)
            }
        })

    }

}
