/*
 * Implements the two steps of changing the bound email. VerifyFragment mails a type-7 code to the
 * address bound now, then passes that address and the entered code to
 * EmailBindChangeActivity.showStep(2, ...). NewEmailFragment reads an old address and code from
 * its arguments under the keys email and code, mails a type-2 code to the new address, and posts
 * both addresses with both codes to /email/change. Both use the sendCode extension, which shows
 * loading, toasts the outcome and starts the button's countdown only on success.
 */
package com.sdk.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.gamesdk.internal.BaseFragment
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.ToastHelper
import com.torrora.android.sdk.R
import com.torrora.android.sdk.base.BaseActivity
import com.torrora.android.sdk.user.activity.EmailBindChangeActivity

/** Mails a code (of the given type) to an address and starts the button's countdown. */
private fun BaseFragment.sendCode(address: String, type: Int, countdown: CountdownButton) {
    // An empty address, such as one EmailInputHelper rejected, sends nothing and shows no loading.
    if (address.isEmpty()) return
    setLoadingMessage("")
    ApiClient.sendCode(address, type, {
        hideLoading()
        ToastHelper.show(activity, it.message)
    }) {
        hideLoading()
        ToastHelper.show(activity, getString(R.string.gs_common_msg_send_code_successful))
        // The send-code text is handed over as the label that comes back when the countdown ends.
        countdown.startCountdown(getString(R.string.gs_common_btn_send_code))
    }
}

/** Email change, step 1: a code mailed to the bound address. */
class VerifyFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gs_fragment_verify, container, false)
        // With no bound email the address is empty, so the send button does nothing.
        val email = LoginConfigManager.authInfo?.bindInfo?.bindEmail?.buid ?: ""
        view.findViewById<TextView>(R.id.tv_email).text = email
        val codeInput = view.findViewById<EditText>(R.id.et_code)
        val countdown = CountdownButton(view.findViewById(R.id.btn_code_send))
        // The wrapper drops a repeat tap within half a second, which matters because the countdown
        // disables the button only after the server answers.
        countdown.setClickListener(ClickListenerWrapper { sendCode(email, CODE_TYPE_VERIFY, countdown) })
        view.findViewById<View>(R.id.bt_submit).setOnClickListener {
            val code = codeInput.text.toString().trim()
            if (code.isEmpty()) ToastHelper.show(requireContext(), R.string.gs_common_error_code_empty)
            else (requireActivity() as EmailBindChangeActivity).showStep(2, email, code)
        }
        return view
    }

    companion object {
        const val CODE_TYPE_VERIFY = 7
    }
}

/** Email change, step 2: the new address and its code; the server changes the bound address. */
class NewEmailFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gs_fragment_new_email, container, false)
        val emailInput = EmailInputHelper(view, requireActivity())
        val codeInput = view.findViewById<EditText>(R.id.et_code)
        val countdown = CountdownButton(view.findViewById(R.id.btn_code_send))
        // getEmail toasts and returns empty for a malformed address, so no code goes out.
        countdown.setClickListener(ClickListenerWrapper { sendCode(emailInput.getEmail(), CODE_TYPE_NEW, countdown) })
        view.findViewById<View>(R.id.bt_submit).setOnClickListener(ClickListenerWrapper {
            val email = emailInput.getEmail()
            val code = codeInput.text.toString().trim()
            // Missing fields end the click silently, apart from any toast getEmail has already
            // shown.
            if (email.isEmpty() || code.isEmpty()) return@ClickListenerWrapper
            setLoadingMessage("")
            // A missing argument gives null, and ApiClient.post drops null values before sending.
            val params = mapOf("oldEmail" to arguments?.getString("email"), "oldCode" to arguments?.getString("code"), "email" to email, "code" to code)
            // Sent through ApiClient.login with pending false, so the server's answer is handed to
            // LoginConfigManager.onLogin as the current user.
            ApiClient.login("/email/change", params, false, {
                hideLoading()
                ToastHelper.show(activity, it.message)
            }) {
                hideLoading()
                (activity as? BaseActivity)?.finishWithOK()
            }
        })
        return view
    }

    companion object {
        /** The code of an address to be bound. */
        const val CODE_TYPE_NEW = 2
    }
}
