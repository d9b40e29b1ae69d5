/*
 * Shows a one-button AlertDialog whose text is the fragment tag, so the tag argument of show
 * doubles as the message. showWithConfirm stores the listener before showing, and OK calls that
 * listener, if one is set, as the dialog closes.
 */
package com.gamesdk.internal

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.torrora.android.sdk.R

/** A message with OK: the message is the tag it is shown with; OK closes it (and confirms). */
open class MessageDialog : DialogFragment() {

    fun interface OnConfirmListener {
        fun onConfirm()
    }

    /**
     * Held only in this instance, so after the fragment is recreated it is null and OK just closes
     * the dialog.
     */
    private var confirmListener: OnConfirmListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setMessage(tag)
            .setPositiveButton(R.string.gs_common_btn_ok) { _, _ -> confirmListener?.onConfirm() }
            .create()

    fun showWithConfirm(manager: FragmentManager, message: String, listener: OnConfirmListener) {
        confirmListener = listener
        show(manager, message)
    }

    companion object {
        @JvmStatic
        fun newInstance() = MessageDialog()
    }
}
