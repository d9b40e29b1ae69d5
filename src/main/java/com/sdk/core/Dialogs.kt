/*
 * Provides SuccessDialog, which is MessageDialog with its own listener type and factory, and
 * LogoutDialog, an AlertDialog asking whether to log out.
 */
package com.sdk.core

import android.app.Activity
import android.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.gamesdk.internal.MessageDialog
import com.torrora.android.sdk.R

/** MessageDialog under the name the account screens use. */
class SuccessDialog : MessageDialog() {

    /**
     * Every Listener is an OnConfirmListener, so showWithCallback passes it straight to
     * showWithConfirm.
     */
    interface Listener : OnConfirmListener

    fun showWithCallback(manager: FragmentManager, message: String, listener: Listener) = showWithConfirm(manager, message, listener)

    companion object {
        @JvmStatic
        fun newInstance() = SuccessDialog()
    }
}

/** Asks whether to log out. */
class LogoutDialog(private val activity: Activity, private val cancelable: Boolean, private val callback: Callback) {

    interface Callback {
        fun onCancel()
        fun onLogout()
    }

    /**
     * Builds a new dialog on each call. The cancel button calls onCancel, and so does cancelling
     * the dialog, which is possible only when cancelable is true; the logout button calls
     * onLogout.
     */
    fun showDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.gs_common_title_notification)
            .setMessage(R.string.gs_logout_msg)
            .setCancelable(cancelable)
            .setOnCancelListener { callback.onCancel() }
            .setNegativeButton(R.string.gs_common_btn_cancel) { _, _ -> callback.onCancel() }
            .setPositiveButton(R.string.gs_logout_btn) { _, _ -> callback.onLogout() }
            .show()
    }
}
