package com.torrelia.npqo

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.torrora.android.sdk.R

/** The account and password inputs of the login layout. */
class LoginPanel(private var activity: Activity?, view: View) {
    private val accountInput: EditText? = view.findViewById(R.id.et_account)
    private val passwordInput: EditText? = view.findViewById(R.id.et_password)

    val account: String? get() = accountInput?.text?.toString()?.trim()
    val password: String? get() = passwordInput?.text?.toString()

    /** Closes the keyboard and lets go of the activity; the inputs stay readable. */
    fun release() {
        activity?.let {
            val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(passwordInput?.windowToken, 0)
        }
        activity = null
    }
}
