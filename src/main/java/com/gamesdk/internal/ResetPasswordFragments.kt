/*
 * Provides the two screens of the forgot-password flow, both handing their input to the host
 * activity through AccountFragmentHost. Step one sends the entered account to verifyCode with type
 * 4. Step two shows the account set on it, can ask the host to resend the code, and validates the
 * code and new password before calling commitAccount. setAccount must run before step two's view
 * is created, because the account is read only once in onCreateView.
 */
package com.gamesdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sdk.core.PasswordValidator
import com.torrelia.npqo.ToastHelper
import com.torrora.android.sdk.R

/**
 * Throws ClassCastException if the host activity does not implement AccountFragmentHost, and
 * IllegalStateException if the fragment is detached.
 */
private val BaseFragment.accountHost get() = requireActivity() as AccountFragmentHost

/** Forgot password, step one: the account, to which a code is mailed (type 4). */
class ResetPasswordStepOneFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gs_fragment_reset_one, container, false)
        val accountInput = view.findViewById<EditText>(R.id.et_account)
        view.findViewById<View>(R.id.btn_code_send).setOnClickListener {
            val account = accountInput.text.toString().trim()
            // A blank or whitespace-only account is ignored without any message.
            if (account.isNotEmpty()) accountHost.verifyCode(account, 4)
        }
        return view
    }
}

/** Forgot password, step two: the mailed code and the new password. */
class ResetPasswordStepTwoFragment : BaseFragment() {
    /**
     * Not kept in the fragment's saved state, so after recreation it is back to its initial value.
     */
    private var account = ""

    fun setAccount(account: String) {
        this.account = account
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gs_fragment_reset_two, container, false)
        view.findViewById<TextView>(R.id.tv_account).text = account
        val codeInput = view.findViewById<EditText>(R.id.et_code)
        val passwordInput = view.findViewById<EditText>(R.id.et_password)
        view.findViewById<View>(R.id.btn_code_send).setOnClickListener { accountHost.sendVerificationCode() }
        view.findViewById<View>(R.id.bt_submit).setOnClickListener {
            val code = codeInput.text.toString().trim()
            // The password is not trimmed, so surrounding spaces count toward PasswordValidator's
            // length limit.
            val password = passwordInput.text.toString()
            // Checks run in order: an empty code is reported first, then an invalid password, and
            // only when both pass is the reset sent, with the code as the last argument.
            when {
                code.isEmpty() -> ToastHelper.show(requireContext(), R.string.gs_common_error_code_empty)
                !PasswordValidator.isValid(password) -> ToastHelper.show(requireContext(), R.string.gs_common_error_password_invalid)
                else -> accountHost.commitAccount(account, password, code)
            }
        }
        return view
    }
}
