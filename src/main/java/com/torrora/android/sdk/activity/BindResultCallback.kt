/*
 * Turns the outcome of a sign-in started by CheckThirdLoginBindActivity into an event for the
 * ThirdLoginCheckHolder listener. Every path first hides loading and finishes the activity, then
 * reports. On success the signed-in account is compared with the bind info already stored for that
 * provider, while cancel and error are forwarded directly.
 */
package com.torrora.android.sdk.activity

import com.torrora.android.sdk.innerbean.ThirdInfo
import com.torrelia.npqo.LoginCallback
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.ThirdLoginCheckHolder

class BindResultCallback(private val activity: CheckThirdLoginBindActivity) : LoginCallback() {
    override fun onBindSuccess(buid: String?, openId: String?, openIdKey: String?, openToken: String?, openType: String?) {
        super.onBindSuccess(buid, openId, openIdKey, openToken, openType)
        activity.dismissLoading()
        activity.finish()
        var info: ThirdInfo? = null
        openType?.let {
            info =
                when (it) {
                    "6" -> LoginConfigManager.getUserData()?.bindInfo?.bindFB
                    "8" -> LoginConfigManager.getUserData()?.bindInfo?.bindGoogle
                    "10" -> LoginConfigManager.getUserData()?.bindInfo?.bindTwitter
                    "11" -> LoginConfigManager.getUserData()?.bindInfo?.bindLine
                    "17" -> LoginConfigManager.getUserData()?.bindInfo?.bindPlay
                    "13" -> LoginConfigManager.getUserData()?.bindInfo?.bindEmail
                    else -> null
                }
        }

        // onSameAccount fires only when the stored entry for this openType exists, is marked
        // bound, and has a buid equal to the one returned. An unknown or null openType, missing
        // user data or a different buid all lead to onAnotherAccount. With no listener registered,
        // nothing is reported.
        if (info != null && info!!.isBind && info!!.buid == buid) {
            ThirdLoginCheckHolder.getListener()?.onSameAccount()
        } else {
            ThirdLoginCheckHolder.getListener()?.onAnotherAccount()
        }
    }

    override fun onBindCancel(openType: String) {
        super.onBindCancel(openType)
        activity.dismissLoading()
        activity.finish()
        ThirdLoginCheckHolder.getListener()?.onCancel()
    }

    override fun onBindError(openType: String, message: String) {
        super.onBindError(openType, message)
        activity.dismissLoading()
        activity.finish()
        ThirdLoginCheckHolder.getListener()?.onError(message)
    }

}
