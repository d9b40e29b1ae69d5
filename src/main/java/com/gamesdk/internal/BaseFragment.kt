package com.gamesdk.internal

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.torrora.android.sdk.base.BaseActivity
import org.greenrobot.eventbus.EventBus

/** Base of the SDK's fragments: loading through the host BaseActivity, event-bus registration. */
open class BaseFragment : Fragment() {

    /** Back press of the host; true when handled here. */
    open fun onBackPressed(): Boolean = false

    fun hideLoading() {
        (activity as? BaseActivity)?.dismissLoading()
    }

    fun setLoadingMessage(message: String) {
        (activity as? BaseActivity)?.showLoading(message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BaseActivity.hasSubscribers(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
