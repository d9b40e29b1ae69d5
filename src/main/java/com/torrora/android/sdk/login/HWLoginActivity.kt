package com.torrora.android.sdk.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.gamesdk.internal.UserSessionHelper
import com.torrelia.npqo.LoginConfigManager
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.switchaccount.SwitchAccountActivity

/**
 * The first-login screen: the switch-account screen's fragments and flows, where a login makes
 * the user current and tells the game (stateCode 1), and leaving tells it stateCode 2.
 */
class HWLoginActivity : SwitchAccountActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // with a user logged in, the switch screen has shown the login fragment already
        if (!LoginConfigManager.isLoggedIn()) showLogin(0)
    }

    override fun enterGame() {
        LoginConfigManager.commitSwitch()
        UserSessionHelper.onUserSwitched()
        notifyGame(1)
    }

    override fun cancelSwitch() = notifyGame(2)

    private fun notifyGame(stateCode: Int) {
        val holder = QGUserHolder()
        holder.stateCode = stateCode
        SDKImpl.getInstance().loginFinishNotifyGame(holder)
        finish()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, isForeign: Boolean) {
            activity.startActivity(Intent(activity, HWLoginActivity::class.java))
        }
    }
}
