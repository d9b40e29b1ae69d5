package com.torrora.android.sdk.thirdlogin

import android.app.Activity
import com.torrelia.npqo.ProviderSignIn

/** VK sign-in: the answer comes back to the caller for request code 1211 (extras uid, token, error). */
object VKLoginHelper {
    fun login(activity: Activity) = ProviderSignIn.forResult(activity, "14", 1211)
}
