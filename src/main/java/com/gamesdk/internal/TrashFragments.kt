/*
 * Holds the two screens of account deletion. TrashConfirmFragment shows the loading state and asks
 * TrashAccountPresenter to delete the account. On success it tells SDKImpl and then calls its
 * Callback's onConfirm; on an error it toasts the message and closes. TrashFinishFragment only
 * runs the given Runnable when OK is tapped.
 */
package com.gamesdk.internal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torrelia.npqo.ToastHelper
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl

/** Asks to delete the account; Confirm deletes it on the server and tells SDKImpl. */
class TrashConfirmFragment(private val callback: Callback) : BaseFragment(), TrashAccountPresenter.ViewCallback {

    interface Callback {
        fun onConfirm()
        fun onClose()
    }

    /**
     * The presenter calls back on the main thread, so these callbacks can touch views and the
     * activity directly.
     */
    private val presenter = TrashAccountPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gs_fragment_trash_confirm, container, false)
        view.findViewById<View>(R.id.btn_confirm).setOnClickListener {
            // The empty message still shows the host's loading state, which onTrashSuccess and
            // onError both dismiss.
            setLoadingMessage("")
            presenter.trashAccount()
        }
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { callback.onClose() }
        return view
    }

    override fun onTrashSuccess() {
        hideLoading()
        // SDKImpl is told first, with the activity, and only then does the callback move the
        // screen on.
        SDKImpl.getInstance().onAccountTrashed(requireActivity())
        callback.onConfirm()
    }

    override fun onError(code: Int, msg: String) {
        hideLoading()
        ToastHelper.show(activity, msg)
        // A failure closes the confirmation instead of leaving it open for another try.
        callback.onClose()
    }
}

/** The account is deleted; OK closes the screen. */
class TrashFinishFragment(private val onClose: Runnable) : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gs_fragment_trash_finish, container, false)
        view.findViewById<View>(R.id.btn_ok).setOnClickListener { onClose.run() }
        return view
    }
}
