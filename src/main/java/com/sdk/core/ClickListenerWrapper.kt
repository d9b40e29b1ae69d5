/*
 * Wraps a click handler so that a click less than 500 ms after the last accepted one is dropped,
 * and declares short aliases for the wrapper and for LoginCallback.
 */
package com.sdk.core

import android.os.SystemClock
import android.view.View

/** A click listener that drops a second click within half a second. */
class ClickListenerWrapper(private val onClick: (View) -> Unit) : View.OnClickListener {
    /**
     * Starting at minus the interval lets the first click pass even when elapsedRealtime is still
     * near zero.
     */
    private var lastClick = -CLICK_INTERVAL

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // With clicks at 1000 and 1400 ms the second is dropped (400 < 500), while one at 1500 ms
        // passes, measured from the last accepted click.
        if (now - lastClick < CLICK_INTERVAL) return
        lastClick = now
        onClick.invoke(v)
    }

    private companion object {
        const val CLICK_INTERVAL = 500L
    }
}

typealias SafeClickListener = ClickListenerWrapper

typealias LoginCallback = com.torrelia.npqo.LoginCallback
