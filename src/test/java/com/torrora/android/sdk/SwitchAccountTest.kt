package com.torrora.android.sdk

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gamesdk.internal.ResetPasswordStepOneFragment
import com.gamesdk.internal.ResetPasswordStepTwoFragment
import com.sdk.core.LoginInfoStore
import com.torrelia.npqo.AgreementStore
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.SdkConfig
import com.torrelia.npqo.ThirdLoginCheckHolder
import com.torrora.android.sdk.http.bean.AuthInfo
import com.torrora.android.sdk.login.HWLoginActivity
import com.torrora.android.sdk.switchaccount.SwitchAccountActivity
import com.torrora.android.sdk.user.activity.UserCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SwitchAccountTest : SdkTest() {

    private val heard = mutableListOf<String>()

    private fun switchScreen(): SwitchAccountActivity {
        ThirdLoginCheckHolder.switchListener = object : ThirdLoginCheckHolder.SwitchListener {
            override fun onSwitchSuccess(userData: AuthInfo?) { heard += "switched to ${userData?.uid}" }
            override fun onSwitchCancelled() { heard += "cancelled" }
        }
        AgreementStore.setAgreed(app)
        return Robolectric.buildActivity(SwitchAccountActivity::class.java).setup().get()
    }

    @Test
    fun switchAccount() {
        val other = server.createAccount("ola@example.org", "abc12345")
        loginWith("8", "amy")
        val amy = LoginConfigManager.authInfo!!.uid
        SdkConfig.get().useSwitchAccount = true
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        click(center, R.id.tv_logoutAccount)
        assertEquals(SwitchAccountActivity::class.java.name, nextStarted()!!.component!!.className)

        val screen = switchScreen()
        click(screen, R.id.ll_google_login)
        signIn(screen, "amy")
        waitUntil { toast() == screen.getString(R.string.gs_login_msg_user_has_logged) }
        assertFalse(screen.isFinishing)
        assertEquals(amy, LoginConfigManager.authInfo!!.uid)

        screen.findViewById<EditText>(R.id.et_account).setText("ola@example.org")
        screen.findViewById<EditText>(R.id.et_password).setText("abc12345")
        click(screen, R.id.btn_login)
        waitUntil { screen.isFinishing }
        assertEquals(other, LoginConfigManager.authInfo!!.uid)
        assertEquals(LoginConfigManager.authInfo!!.token, LoginInfoStore.getLastLoginInfo().lastAuthToken)
        assertEquals(listOf("login 1"), game)
        assertTrue(center.isFinishing)
        assertTrue(gameActivity.window.decorView.findViewWithTag<View>(SDKImpl.FLOAT_VIEW_TAG) != null)

        click(switchScreen(), R.id.ib_exit)
        val back = switchScreen()
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(listOf("switched to $other", "cancelled", "cancelled"), heard)
    }

    @Test
    fun forgotPassword() {
        server.createAccount("rex@example.org", "old12345")
        AgreementStore.setAgreed(app)
        val screen = Robolectric.buildActivity(HWLoginActivity::class.java).setup().get()
        click(screen, R.id.tv_forgot)
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.qg_main_content) is ResetPasswordStepOneFragment)
        screen.findViewById<EditText>(R.id.et_account).setText("rex@example.org")
        click(screen, R.id.btn_code_send)
        waitUntil { server.lastCode("rex@example.org") != null }
        waitUntil { screen.supportFragmentManager.findFragmentByTag(screen.getString(R.string.gs_common_msg_send_code_successful)) != null }
        pressOk()
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.qg_main_content) is ResetPasswordStepTwoFragment)
        assertEquals("rex@example.org", screen.findViewById<TextView>(R.id.tv_account).text.toString())

        val firstCode = server.lastCode("rex@example.org")
        click(screen, R.id.btn_code_send)
        waitUntil { server.lastCode("rex@example.org") != firstCode }
        screen.findViewById<EditText>(R.id.et_code).setText(firstCode)
        screen.findViewById<EditText>(R.id.et_password).setText("new12345")
        click(screen, R.id.bt_submit)
        waitUntil { toast() == "Wrong verification code" }

        screen.findViewById<EditText>(R.id.et_code).setText(server.lastCode("rex@example.org"))
        click(screen, R.id.bt_submit)
        waitUntil { "login 1" in game }
        assertEquals("13", LoginConfigManager.authInfo!!.openType)
        assertTrue(screen.isFinishing)
    }
}
