/*
 * Holds small form helpers for the account screens. EmailInputHelper validates et_email, and
 * CountdownButton disables a send-code button during a countdown and then restores it.
 * BindEmailViews wires both into the bind-email layout, while PasswordValidator and
 * PasswordFilters check and filter passwords.
 */
package com.sdk.core

import android.app.Activity
import android.os.CountDownTimer
import android.text.InputFilter
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.torrelia.npqo.ToastHelper
import com.torrora.android.sdk.R

/** The et_email input: its trimmed address, or "" (with a toast when it is malformed). */
class EmailInputHelper(rootView: View, private val activity: Activity) {
    /**
     * Nullable, so a layout without et_email yields an empty address instead of a crash.
     */
    private val input: EditText? = rootView.findViewById(R.id.et_email)

    fun getEmail(): String {
        val email = input?.text?.toString()?.trim() ?: ""
        // Empty input returns empty without a toast; only a non-empty address that fails Android's
        // EMAIL_ADDRESS pattern is reported.
        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastHelper.show(activity, R.string.gs_common_msg_email_invalid)
            return ""
        }
        return email
    }
}

/** A send-code button that is disabled with a seconds countdown, then shows its label again. */
class CountdownButton(private val button: TextView) {
    /**
     * Read when startCountdown runs, so a change affects only the next countdown.
     */
    var seconds = 60
    private var timer: CountDownTimer? = null
    private var label: String? = null

    fun setClickListener(listener: View.OnClickListener) = button.setOnClickListener(listener)

    fun startCountdown(label: String) {
        // Cancelling first stops any running timer, so two timers never write to the same button.
        cancel()
        this.label = label
        button.isEnabled = false
        timer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 59001 ms left shows 60s, and 1000 ms shows 1s.
                button.text = "${(millisUntilFinished + 999) / 1000}s"
            }

            // Finishing goes through cancel, which restores the label and re-enables the button.
            override fun onFinish() = this@CountdownButton.cancel()
        }.start()
    }

    fun cancel() {
        timer?.cancel()
        timer = null
        // If no countdown has started, label is null and the button keeps its current text.
        label?.let { button.text = it }
        button.isEnabled = true
    }
}

/** The bind-email form. */
class BindEmailViews(activity: Activity, root: View) {
    private val emailInput = EmailInputHelper(root, activity)
    private val codeInput: EditText = root.findViewById(R.id.et_code)
    private val passwordInput: EditText = root.findViewById(R.id.et_password)
    private val submitButton: View = root.findViewById(R.id.bt_submit)
    private val sendCodeButton: TextView = root.findViewById(R.id.btn_code_send)
    private val countdown = CountdownButton(sendCodeButton)
    /**
     * Captured at construction, before any countdown rewrites the button text.
     */
    private val sendCodeLabel = sendCodeButton.text.toString()

    val email: String get() = emailInput.getEmail()
    val code: String get() = codeInput.text.toString().trim()
    val password: String get() = passwordInput.text.toString()

    fun setOnSubmitClickListener(listener: View.OnClickListener) = submitButton.setOnClickListener(listener)

    fun setOnSendCodeClickListener(listener: View.OnClickListener) = countdown.setClickListener(listener)

    /**
     * CountdownButton keeps this value, so it applies to this countdown and to later ones.
     */
    fun startCountdown(seconds: Int) {
        countdown.seconds = seconds
        countdown.startCountdown(sendCodeLabel)
    }

    fun resetCountdown() = countdown.cancel()
}

/**
 * isValid("abc123") is true; "abcdef" has no digit and "a1b2c" has only five characters, so both
 * fail, and null always fails. Letters of any script count as letters.
 */
object PasswordValidator {
    /** 6 to 20 characters with at least one letter and one digit. */
    fun isValid(password: String?) =
        password != null && password.length in 6..20 && password.any { it.isLetter() } && password.any { it.isDigit() }
}

object PasswordFilters {
    /** Drops Chinese (Han) characters from what is typed. */
    fun noChineseFilter() = InputFilter { source, start, end, _, _, _ ->
        val kept = source.subSequence(start, end).filterNot { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        // Returning null keeps the typed text as it is; otherwise the text goes in with its Han
        // characters removed, so typing "ab中1" inserts "ab1".
        if (kept.length == end - start) null else kept
    }
}
