/*
 * Turns login, switch and page events into one Log.i line each under the tag "GSTracker". The
 * trackers are stateless objects whose calls only build the event string.
 */
package com.torrelia.npqo

import android.app.Activity
import android.util.Log

// Analytics can't be had here: each event is one log line, the stand-in for the analytics service.
private fun logEvent(event: String) {
    Log.i("GSTracker", event)
}

object LoginTracker {
    fun trackPageOpen() = logEvent("login_page_open")
    fun trackBackClick() = logEvent("login_back")
    /**
     * The number suffix is the type code that FacebookLoginManager ("6") and GoogleLoginHelper
     * ("8") pass to ProviderSignIn.
     */
    fun trackFacebookClick() = logEvent("login_click_6")
    fun trackGoogleClick() = logEvent("login_click_8")
    fun trackFacebookSuccess() = logEvent("login_success_6")
    fun trackGoogleSuccess() = logEvent("login_success_8")
    fun trackFacebookCancel() = logEvent("login_cancel_6")
    fun trackGoogleCancel() = logEvent("login_cancel_8")
    /**
     * The message is appended after a space. An empty message leaves "login_error_6 " with a
     * trailing space.
     */
    fun trackFacebookError(message: String) = logEvent("login_error_6 $message")
    fun trackGoogleError(message: String) = logEvent("login_error_8 $message")
    fun onSwitchAccount() = logEvent("switch_account_open")
    fun logSwitchSuccess() = logEvent("switch_success")
    fun logSwitchCancelled() = logEvent("switch_cancel")
    fun logSwitchFailed(reason: String) = logEvent("switch_failed $reason")
    /**
     * The result goes in through a string template, so null logs as "switch_result null".
     */
    fun logSwitchResult(result: Any?) = logEvent("switch_result $result")
}

object PageTracker {
    fun track() = logEvent("agreement_page")
    fun trackPage() = logEvent("login_page")
}

object DmaPageTracker {
    /**
     * Only the activity's simple class name is logged, for example "dma_page UserCenterActivity".
     */
    fun track(activity: Activity) = logEvent("dma_page ${activity.javaClass.simpleName}")
}
