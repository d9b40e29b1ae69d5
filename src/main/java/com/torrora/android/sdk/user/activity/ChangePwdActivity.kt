/*
 * Lets a user change the password through two masked inputs with eye toggles, runs local checks on
 * submit, then calls ChangePwdPresenter.changePassword. Input is limited by a filter from
 * PasswordFilters and a 20-character cap before any validation runs. The presenter replies through
 * onChangeSuccess or showError, and both dismiss the loading shown at submit. A success opens a
 * dialog whose confirm closes the page and notifies SDKImpl.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.sdk.core.ChangePwdPresenter
import com.sdk.core.PasswordFilters
import com.sdk.core.PasswordValidator
import com.sdk.core.SuccessDialog
import com.torrelia.npqo.ToastHelper

/**
 * 修改密码页面
 */
class ChangePwdActivity : MvpBaseActivity<ChangePwdPresenter>(), ChangePwdPresenter.View {

    /**
     * Looked up once in initViews and kept nullable, so every access below uses safe calls.
     */
    private var newPasswordInput: EditText? = null
    private var oldPasswordInput: EditText? = null
    private var submitButton: TextView? = null
    private var newPasswordEye: ImageView? = null
    private var oldPasswordEye: ImageView? = null

    override fun createPresenter(): ChangePwdPresenter {
        return ChangePwdPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hw_activity_changepassword)
        initViews()
    }

    /**
     * 初始化视图
     */
    fun initViews() {
        // 查找输入框和按钮
        newPasswordInput = findViewById(R.id.et_new_pw)
        oldPasswordInput = findViewById(R.id.et_old_pw)
        submitButton = findViewById(R.id.bt_submit)
        newPasswordEye = findViewById(R.id.iv_password_eye_new)
        oldPasswordEye = findViewById(R.id.iv_password_eye_old)

        // 新密码可见性切换
        newPasswordEye?.setOnClickListener {
            // The check compares against the shared HideReturns instance, so any other method,
            // including the initial masking, counts as hidden and the first tap reveals the text.
            if (newPasswordInput?.transformationMethod != HideReturnsTransformationMethod.getInstance()) {
                newPasswordInput?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                // Puts the cursor back at the end of the text after the switch; a null text falls
                // back to position 0.
                newPasswordInput?.setSelection(newPasswordInput?.text?.length ?: 0)
                newPasswordEye?.setImageResource(R.drawable.hw_eye_open)
            } else {
                newPasswordInput?.transformationMethod = PasswordTransformationMethod.getInstance()
                newPasswordInput?.setSelection(newPasswordInput?.text?.length ?: 0)
                newPasswordEye?.setImageResource(R.drawable.hw_eye_close)
            }
        }

        // 旧密码可见性切换
        oldPasswordEye?.setOnClickListener {
            // The same toggle for the old password field, with its own eye icon.
            if (oldPasswordInput?.transformationMethod != HideReturnsTransformationMethod.getInstance()) {
                oldPasswordInput?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                oldPasswordInput?.setSelection(oldPasswordInput?.text?.length ?: 0)
                oldPasswordEye?.setImageResource(R.drawable.hw_eye_open)
            } else {
                oldPasswordInput?.transformationMethod = PasswordTransformationMethod.getInstance()
                oldPasswordInput?.setSelection(oldPasswordInput?.text?.length ?: 0)
                oldPasswordEye?.setImageResource(R.drawable.hw_eye_close)
            }
        }

        // 提交按钮逻辑
        submitButton?.isClickable = false
        // The checks run in order: both passwords must pass PasswordValidator, then they must
        // differ, and only then is loading shown and the request sent. For example, two valid and
        // equal entries such as "abc12345" stop at the second toast.
        submitButton?.setOnClickListener(View.OnClickListener {
            val newPwd = newPasswordInput?.text.toString()
            val oldPwd = oldPasswordInput?.text.toString()

            // 验证新旧密码有效性
            if (!PasswordValidator.isValid(oldPwd) || !PasswordValidator.isValid(newPwd)) {
                ToastHelper.show(this@ChangePwdActivity, R.string.gs_common_error_password_invalid)
                return@OnClickListener
            }

            // 检查新旧密码是否相同
            if (oldPwd == newPwd) {
                ToastHelper.show(this@ChangePwdActivity, R.string.hw_changePassword_can_not_equal)
                return@OnClickListener
            }

            // 修改密码
            showLoading("")
            presenter.changePassword(oldPwd, newPwd)
        })

        // 设置输入过滤器
        newPasswordInput?.filters = arrayOf(PasswordFilters.noChineseFilter(), InputFilter.LengthFilter(20))
        oldPasswordInput?.filters = arrayOf(PasswordFilters.noChineseFilter(), InputFilter.LengthFilter(20))

        // 关闭按钮
        findViewById<View>(R.id.ib_exit)?.setOnClickListener {
            // Closing only finishes the page; no result or status is reported.
            finish()
        }
    }

    override fun onChangeSuccess() {
        dismissLoading()
        // 显示成功对话框
        SuccessDialog.newInstance().showWithCallback(
            supportFragmentManager,
            getString(R.string.gs_common_msg_success),
            object : SuccessDialog.Listener {
                override fun onConfirm() {
                    // 关闭页面并交由SDK处理
                    finish()
                    // finish() only schedules teardown, so this call still runs with this activity
                    // as its context.
                    SDKImpl.getInstance().onPasswordChanged(this@ChangePwdActivity)
                }
            }
        )
    }

    override fun showError(msg: String) {
        dismissLoading()
        // Dismissing the loading first leaves the form usable again for another attempt.
        ToastHelper.show(this, msg)
    }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, ChangePwdActivity::class.java)
            // Plain startActivity, so unlike the bind pages no result comes back to the caller.
            activity.startActivity(intent)
        }
    }
}
