/*
 * Provides an email plus verification-code login screen. The layout is inflated but kept hidden
 * while a stored auth token is tried through EmailCodeLoginPresenter.autoLogin. If that attempt
 * fails, onAutoLoginFailed reveals the form. The send-code button is wrapped in a CountdownButton,
 * and the presenter's sendCode reports back through onSendCodeSuccess, which starts the countdown,
 * or onSendCodeFailed. A login tap validates both fields before calling presenter.login. Success
 * reports stateCode 1 and finishes, while failure only shows a toast so the user can try again.
 */
package com.torrora.android.sdk.login.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback

import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.sdk.core.ClickListenerWrapper
import com.sdk.core.CountdownButton
import com.sdk.core.EmailCodeLoginPresenter
import com.sdk.core.EmailInputHelper
import com.sdk.core.LoginInfoStore
import com.torrelia.npqo.ToastHelper

class EmailCodeLoginActivity : MvpBaseActivity<EmailCodeLoginPresenter>(), EmailCodeLoginPresenter.LoginView {

    companion object

    /**
     * The view fields are nullable and every use goes through ?., so a view missing from the
     * layout just disables the feature that depends on it.
     */
    private var rootView: View? = null
    private var emailInput: EmailInputHelper? = null
    private var codeInput: EditText? = null
    private var clearCodeButton: ImageView? = null
    private var sendCodeButton: Button? = null
    private var loginButton: Button? = null
    /**
     * Exists only when btn_code_send was found; it owns the send button's click handling and
     * countdown.
     */
    private var sendCodeCountdown: CountdownButton? = null

    override fun createPresenter(): EmailCodeLoginPresenter = EmailCodeLoginPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gs_act_email_code_login)
        initViews()
        // Hidden until it is clear that auto-login will not take over the screen.
        rootView?.visibility = View.GONE

        // Replaces the default back behaviour: leaving the screen reports stateCode 2 to the game
        // before finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val holder = QGUserHolder()
                holder.stateCode = 2
                SDKImpl.getInstance().loginFinishNotifyGame(holder)
                finish()
            }
        })

        if (!SDKImpl.getInstance().getConfig().noAutoLogin()) {
            val info = LoginInfoStore.getLastLoginInfo()
            // The loading indicator is shown only on this path; the return skips revealing the
            // form, which onAutoLoginFailed does instead.
            if (!TextUtils.isEmpty(info.lastAuthToken)) {
                showLoading()
                presenter.autoLogin(info.lastAuthToken)
                return
            }
        }

        rootView?.visibility = View.VISIBLE
    }

    private fun initViews() {
        rootView = findViewById(R.id.root_view)
        // The helper is built only if the layout contains et_email. It is given the whole content
        // view rather than the field. When the helper is absent, getEmail falls back to "", so
        // login and send-code do nothing.
        if (findViewById<EditText>(R.id.et_email) != null) {
            emailInput = EmailInputHelper(findViewById(android.R.id.content), this)
        }
        codeInput = findViewById(R.id.et_code)
        clearCodeButton = findViewById(R.id.iv_code_clear)
        loginButton = findViewById(R.id.btn_login)
        sendCodeButton = findViewById(R.id.btn_code_send)
        sendCodeButton?.let {
            sendCodeCountdown = CountdownButton(it)
        }
        // The click listener goes on the countdown wrapper rather than directly on the button.
        sendCodeCountdown?.setClickListener(ClickListenerWrapper(::onSendCodeClicked))
        clearCodeButton?.setOnClickListener(::onClearCodeClicked)
        codeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The clear icon is shown while the code field has text and hidden once it is emptied.
            override fun afterTextChanged(s: Editable?) {
                if ("" != s?.toString()) {
                    clearCodeButton?.visibility = View.VISIBLE
                } else {
                    clearCodeButton?.visibility = View.GONE
                }
            }
        })
        loginButton?.setOnClickListener(::onLoginClicked)
    }

    private fun onLoginClicked(view: View) {
        Log.d("GSEmailCodeLogin", "setOnClickListener")
        val email = emailInput?.getEmail() ?: ""
        // No toast is shown for an empty email on this path, only a log entry.
        if (email.isEmpty()) {
            Log.d("GSEmailCodeLogin", "email.isEmpty")
            return
        }
        val code = codeInput?.text.toString()
        if (code.isEmpty()) {
            ToastHelper.showMessageRes(this, R.string.gs_common_error_code_empty)
            Log.d("GSEmailCodeLogin", "code.isEmpty")
            return
        }
        Log.d("GSEmailCodeLogin", "emailCodeLogin")
        // The loading indicator stays up until onLoginSuccess or onLoginFailed dismisses it.
        showLoading()
        presenter.login(email, code)
    }

    /**
     * Makes the form hidden in onCreate visible so the user can log in manually.
     */
    override fun onAutoLoginFailed(msg: String) {
        dismissLoading()
        rootView?.visibility = View.VISIBLE
    }

    override fun onSendCodeFailed(email: String, sendType: Int, error: String) {
        dismissLoading()
        // The error text from the presenter is shown as is; the email and sendType arguments are
        // not used.
        ToastHelper.showMessage(this, error)
    }

    override fun onSendCodeSuccess(email: String, sendType: Int) {
        dismissLoading()
        ToastHelper.showMessageRes(this, R.string.gs_common_msg_send_code_successful)
        // The countdown starts only after a successful send, so a failed send leaves the button
        // ready to try again.
        sendCodeCountdown?.startCountdown(getString(R.string.gs_common_btn_send_code))
    }

    override fun onLoginSuccess() {
        dismissLoading()
        val holder = QGUserHolder()
        holder.stateCode = 1
        SDKImpl.getInstance().loginFinishNotifyGame(holder)
        finish()
    }

    /**
     * Unlike the third-party screens, a failure keeps this activity open so the user can correct
     * the code and retry.
     */
    override fun onLoginFailed(msg: String) {
        dismissLoading()
        ToastHelper.showMessage(this, msg)
    }

    private fun onClearCodeClicked(view: View) {
        codeInput?.setText("")
    }

    private fun onSendCodeClicked(view: View) {
        val email = emailInput?.getEmail() ?: ""
        // An empty email does nothing here: no loading indicator and no request.
        if (email.isNotEmpty()) {
            showLoading()
            // 6 为本页面使用的验证码发送类型
            presenter.sendCode(email, 6)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown started in onSendCodeSuccess when the screen is destroyed.
        sendCodeCountdown?.cancel()
    }

}
