/*
 * Collects an email, a verification code and a password through the BindEmailViews form, hands
 * them to BindEmailPresenter, and reacts through the View callbacks. Both submitting and sending a
 * code show a loading indicator before calling the presenter, and every callback dismisses it
 * first. The outcome is written to LoginConfigManager.updateBindStatus: 1 on success, -1 on
 * failure and 0 when the user closes the page. The activity then ends through finishWithOK or
 * finishWithFail for the caller that started it.
 */
package com.torrora.android.sdk.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.torrora.android.sdk.R
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.sdk.core.ApiError
import com.sdk.core.BindEmailPresenter
import com.sdk.core.BindEmailViews
import com.torrelia.npqo.DialogHelper
import com.torrelia.npqo.LoginConfigManager
import com.sdk.core.SafeClickListener
import com.sdk.core.SuccessDialog
import com.torrelia.npqo.ThirdLoginCheckHolder
import com.torrelia.npqo.ToastHelper

/**
 * 邮箱绑定页面
 */
class BindEmailActivity : MvpBaseActivity<BindEmailPresenter>(), BindEmailPresenter.View {

    /**
     * Nullable because it is only created in initViews after setContentView; the listeners and
     * presenter callbacks read it through safe calls.
     */
    private var bindFormView: BindEmailViews? = null

    override fun createPresenter(): BindEmailPresenter {
        return BindEmailPresenter(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hw_activity_bind_email)
        initViews()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        // 绑定表单视图
        val parentView = window.decorView
        // Built on the window's decor view so the form can reach its inputs anywhere in the
        // inflated layout; this must run after setContentView or those views do not exist yet.
        bindFormView = BindEmailViews(this, parentView)

        // 验证码输入区域
        val codeLayout = findViewById<View>(R.id.ll_code)

        // 检查是否关闭了邮箱验证
        val config = LoginConfigManager.getConfig()
        // When the product config turns mail verification off, the code row is hidden and focus
        // jumps from the email field straight to the password field.
        if (config.productConfig.closeBdMailVerify) {
            codeLayout.visibility = View.GONE
            // 设置焦点跳转
            val emailView = findViewById<View>(R.id.et_email)
            emailView.nextFocusForwardId = R.id.et_password
        }

        // 关闭按钮
        val exitButton = findViewById<View>(R.id.ib_exit)
        // 绑定表单提交按钮监听
        bindFormView?.setOnSubmitClickListener(SafeClickListener {
            // Each field is checked in turn and an empty one silently aborts the submit (the code
            // only while mail verification is on), so the !! below cannot fail.
            val email = bindFormView?.email
            if (TextUtils.isEmpty(email)) return@SafeClickListener

            val code = bindFormView?.code
            if (TextUtils.isEmpty(code) && !config.productConfig.closeBdMailVerify) return@SafeClickListener

            val password = bindFormView?.password
            if (TextUtils.isEmpty(password)) return@SafeClickListener

            // 显示加载中
            showLoading(getString(R.string.qg_msg_committing))
            // 请求绑定邮箱
            presenter.bindEmail(email!!, code!!, password!!)
        })

        // 发送验证码按钮监听
        bindFormView?.setOnSendCodeClickListener(SafeClickListener {
            sendVerifyCode()
        })

        // 关闭按钮点击事件
        exitButton.setOnClickListener {
            LoginConfigManager.updateBindStatus(0)
            finishWithFail()
        }
    }

    /**
     * 发送验证码
     */
    private fun sendVerifyCode() {
        // Without an email nothing is sent and no loading is shown.
        val email = bindFormView?.email
        if (TextUtils.isEmpty(email)) return

        showLoading("")
        // The reply arrives in onCodeSent or onCodeFailed, and both dismiss the loading shown
        // above.
        presenter.requestVerifyCode(email!!, 2)
    }

    override fun onCodeSent() {
        dismissLoading()
        // Starts the form's countdown with 60 once the server has accepted the request.
        bindFormView?.startCountdown(60)
        SuccessDialog.newInstance().show(supportFragmentManager, getString(R.string.gs_common_msg_send_code_successful))
    }

    override fun onCodeFailed(error: ApiError) {
        dismissLoading()
        try {
            ToastHelper.show(this, error.getMessage())
            // The countdown is reset so the user can ask again; the try keeps a failing toast or
            // reset from crashing the callback.
            bindFormView?.resetCountdown()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBindSuccess() {
        dismissLoading()
        ToastHelper.show(this, getString(R.string.sdk_bind_success))
        try {
            // The finally block makes finishWithOK run even if recording the status throws.
            LoginConfigManager.updateBindStatus(1)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 成功绑定邮箱，返回成功
            finishWithOK()
        }
    }

    override fun onBindFailed(error: ApiError) {
        dismissLoading()
        try {
            // Records the failure, then passes the code and message to a registered listener, if
            // there is one, before showing anything.
            LoginConfigManager.updateBindStatus(-1)
            // 通知绑定失败监听
            ThirdLoginCheckHolder.getBindFailedListener()?.onFailed(error.getCode(), error.getMessage())

            // 特定错误码的处理
            if (error.getCode() == 40045) {
                DialogHelper.showDialog(
                    this,
                    getString(R.string.gs_common_title_warning),
                    getString(R.string.hw_accountCenter_email_band),
                    null
                )
            } else {
                ToastHelper.show(this, error.getMessage())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            val intent = Intent(activity, BindEmailActivity::class.java)
            // Uses request code 507, so the caller matches this page's result by that code in
            // onActivityResult.
            activity.startActivityForResult(intent, 507)
        }
    }
}
