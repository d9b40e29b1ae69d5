/*
 * Shows short toasts and a one-button alert dialog. Every toast overload ends in the two-argument
 * show, which applies the same empty check.
 */
package com.torrelia.npqo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import com.torrora.android.sdk.R

object ToastHelper {
    fun show(context: Context?, message: String?) {
        // A null context or a null or empty message shows nothing.
        if (context != null && !message.isNullOrEmpty()) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The resource is resolved first. An empty string resource therefore shows nothing.
     */
    fun show(context: Context, resId: Int) = show(context, context.getString(resId))

    fun showMessage(context: Context, message: String) = show(context, message)

    fun showMessageRes(context: Context, resId: Int) = show(context, resId)
}

object DialogHelper {
    /** A dialog with a title, a message and OK. */
    fun showDialog(activity: Activity, title: String, message: String, listener: DialogInterface.OnClickListener?) {
        // The OK button runs the given listener, if any, and the dialog is dismissed either way.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.gs_common_btn_ok, listener).show()
    }
}
