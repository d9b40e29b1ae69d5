/*
 * Gives each SDK screen one reusable, non-cancellable loading dialog, result helpers that set a
 * code and finish, and back presses offered first to the visible BaseFragment. A main-thread
 * Handler carries delayed dismissals, and showLoading clears it so a pending dismissal cannot hide
 * a newer dialog. onDestroy undoes onCreate's EventBus registration, drops queued posts and
 * dismisses the dialog before the window goes.
 */
package com.torrora.android.sdk.base

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.gamesdk.internal.BaseFragment
import com.torrelia.npqo.ToastHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of the SDK's screens: a loading dialog, results for callers that used
 * startActivityForResult, event-bus registration while created (for classes with @Subscribe
 * methods) and back presses offered to the visible BaseFragment first.
 */
open class BaseActivity : FragmentActivity() {

    private var loadingDialog: ProgressDialog? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus rejects registering a class with no @Subscribe methods, so the check keeps such
        // screens unregistered.
        if (hasSubscribers(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        handler.removeCallbacksAndMessages(null)
        dismissLoading()
        super.onDestroy()
    }

    fun showLoading() = showLoading("")

    fun showLoading(message: String) {
        // Example: dismissLoadingDelayed at 0 ms, then showLoading at 100 ms; the queued dismissal
        // is removed, so the dialog stays up instead of closing at 300 ms.
        handler.removeCallbacksAndMessages(null)
        if (isFinishing) return
        val dialog = loadingDialog ?: ProgressDialog(this).also {
            it.setCancelable(false)
            loadingDialog = it
        }
        dialog.setMessage(message)
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissLoading() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun dismissLoadingDelayed() {
        handler.postDelayed({ dismissLoading() }, 300)
    }

    fun showToast(resId: Int) = ToastHelper.show(this, resId)

    fun showToast(message: String) = ToastHelper.show(this, message)

    fun finishWithOK() {
        setResult(RESULT_OK)
        finish()
    }

    fun finishWithOK(data: Intent) {
        setResult(RESULT_OK, data)
        finish()
    }

    fun finishWithFail() = finishWithFail("")

    fun finishWithFail(error: String) {
        // RESULT_FIRST_USER plus an "error" extra marks a failure, kept apart from RESULT_CANCELED
        // for a user cancel.
        setResult(RESULT_FIRST_USER, Intent().putExtra("error", error))
        finish()
    }

    fun finishWithCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.fragments.lastOrNull { it is BaseFragment && it.isVisible } as BaseFragment?
        if (fragment?.onBackPressed() == true) return
        super.onBackPressed()
    }

    companion object {
        fun hasSubscribers(target: Any) = target.javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }
    }
}
