package com.torrora.android.sdk

import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.torrelia.npqo.AgreementStore
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.SdkConfig
import com.torrelia.npqo.ThirdLoginCheckHolder
import com.torrelia.npqo.VersionHelper
import com.torrora.android.sdk.activity.DMAOptionActivity
import com.torrora.android.sdk.user.BindEmailActivity
import com.torrora.android.sdk.user.activity.ChangePwdActivity
import com.torrora.android.sdk.user.activity.EmailBindChangeActivity
import com.torrora.android.sdk.user.activity.TrashAccountActivity
import com.torrora.android.sdk.user.activity.UserCenterActivity
import com.torrora.android.sdk.switchaccount.SwitchAccountActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class UserCenterTest : SdkTest() {

    private fun center(): UserCenterActivity = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()

    private fun UserCenterActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun UserCenterActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun started() = nextStarted()!!.let { it.component!!.className to it.getStringExtra("url") }

    private fun features(vararg names: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { names.forEach { putBoolean(it, true) } }
    }

    @Test
    fun accountCenterShowsTheUser() {
        assertTrue(center().isFinishing)
        assertEquals(app.getString(R.string.gs_common_msg_please_login), toast())

        loginWith("8", "uma")
        SDKImpl.roleId = "R-42"
        val center = center()
        waitUntil { center.shown(R.id.tv_wallet_balance) }
        assertEquals("Balance: USD0.00", center.text(R.id.tv_wallet_balance))
        assertEquals("uma", center.text(R.id.tv_nick_name))
        assertEquals("uid: " + LoginConfigManager.authInfo!!.uid, center.text(R.id.tv_userId))
        click(center, R.id.tv_accountCenter_copy)
        assertEquals("R-42", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        SDKImpl.roleId = ""
        assertEquals(listOf("Google ( uma )", "Unbind", "Facebook", "Bind"),
            listOf(center.text(R.id.tv_googleplus), center.text(R.id.tv_googleplus_bind), center.text(R.id.tv_facebook), center.text(R.id.tv_facebook_bind)))
        assertEquals(listOf(true, true, false, false), listOf(R.id.accountCenter_google, R.id.accountCenter_vk, R.id.accountCenter_kakao, R.id.accountCenter_epic).map { center.shown(it) })
        assertEquals(app.getString(R.string.hw_accountCenter_status_isBinding), center.text(R.id.tv_bindStatus))
        assertFalse(center.shown(R.id.iv_red_tips))
        assertTrue(center.shown(R.id.tv_bind_reward))

        loginWith("1", "device-7")
        assertTrue(center().shown(R.id.iv_red_tips))
    }

    @Test
    fun bindAndUnbindRows() {
        loginWith("6", "taken")
        loginWith("1", "device-8")
        val center = center()
        click(center, R.id.tv_facebook_bind)
        signIn(center, "taken")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !is ProgressDialog && it?.isShowing == true } }
        assertEquals("This account is already bound to another user", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        click(center, R.id.tv_facebook_bind)
        signIn(center, "fay")
        waitUntil { center.text(R.id.tv_facebook_bind) == "Unbind" }
        assertEquals("Facebook ( fay )", center.text(R.id.tv_facebook))
        click(center, R.id.tv_facebook_bind)
        waitUntil { center.text(R.id.tv_facebook_bind) == "Bind" }
        assertEquals("Facebook", center.text(R.id.tv_facebook))

        click(center, R.id.tv_email_bind)
        assertEquals(BindEmailActivity::class.java.name, started().first)

        server.createAccount("eli@example.org", "abc12345")
        logIn("/login/password", mapOf("account" to "eli@example.org", "password" to "abc12345"))
        val bound = center()
        assertEquals("Change password", bound.text(R.id.tv_email_bind))
        click(bound, R.id.tv_email_bind)
        assertEquals(ChangePwdActivity::class.java.name, started().first)
        features("ChangeBindEmail")
        val changeable = center()
        click(changeable, R.id.tv_email_bind)
        assertEquals(EmailBindChangeActivity::class.java.name, started().first)
        assertTrue(changeable.shown(R.id.ll_change_pwd))
    }

    @Test
    fun logoutCloseAndBack() {
        val exits = mutableListOf<String>()
        ThirdLoginCheckHolder.userCenterListener = ThirdLoginCheckHolder.UserCenterListener { exits += "exit" }
        loginWith("8", "leo")
        val center = center()
        click(center, R.id.tv_logoutAccount)
        pressOk()
        assertFalse(LoginConfigManager.isLoggedIn())
        assertTrue(center.isFinishing)
        assertEquals(listOf("logout"), game)

        loginWith("8", "leo")
        SdkConfig.get().useSwitchAccount = true
        val switching = center()
        assertEquals(app.getString(R.string.gs_switch_account_title_and_btn), switching.text(R.id.tv_logoutAccount))
        click(switching, R.id.tv_logoutAccount)
        assertEquals(SwitchAccountActivity::class.java.name, started().first)
        click(switching, R.id.fl_finish)
        center().onBackPressed()
        assertEquals(listOf("exit", "exit"), exits)
    }

    @Test
    fun sideEntriesOpenTheirPages() {
        val heard = mutableListOf<String>()
        ThirdLoginCheckHolder.customerServiceListener = ThirdLoginCheckHolder.CustomerServiceListener { heard += "service" }
        LoginConfigManager.productCode = "P1"
        SDKImpl.customLink = "https://gifts.example.org"
        features("czPtb")
        loginWith("8", "ned")
        val user = LoginConfigManager.authInfo!!
        val center = center()

        click(center, R.id.ll_account_side_redeem)
        val redeem = Regex("(.*)/secent/uorderCent\\?clientLang=(.+)&data=(.+)&sign=(.+)").matchEntire(started().second!!)!!.groupValues
        assertEquals(server.baseUrl(), redeem[1])
        assertEquals(user.uid, JSONObject(String(Base64.decode(redeem[3], Base64.NO_WRAP))).getString("uid"))
        assertEquals(VersionHelper.getMD5Str("productCode=P1&uid=${user.uid}&SIGN_KEY_PLACEHOLDER"), redeem[4])
        click(center, R.id.ll_account_side_gift)
        assertEquals("https://gifts.example.org", started().second)
        SDKImpl.customLink = ""
        click(center, R.id.accountCenter_czptb)
        assertEquals("${server.baseUrl()}/secent/czPtb?productCode=P1&authToken=${user.token}&clientLang=${VersionHelper.getLocalLanguage()}&channelCode=",
            started().second)
        click(center, R.id.ll_custom_service)
        assertEquals(listOf("service"), heard)
        click(center, R.id.ll_trash)
        assertEquals(TrashAccountActivity::class.java.name, started().first)
        LoginConfigManager.productCode = ""

        SdkConfig.get().hideTrashAccount = true
        assertFalse(center().shown(R.id.ll_trash))
        SdkConfig.get().hideTrashAccount = false
    }

    @Test
    fun dmaChoices() {
        val continued = Robolectric.buildActivity(DMAOptionActivity::class.java).setup()
        continued.get().findViewById<CheckBox>(R.id.cb_option_ad).isChecked = false
        click(continued.get(), R.id.btn_continue)
        continued.destroy()
        assertTrue(ShadowLog.getLogsForTag("GSDmaConsent").any { it.msg == "consent ad_personalization=false user_data=true" })
        assertFalse(AgreementStore.getBoolean(app, "SDK_DMA_OPTION", "ad_personalization", true))
        waitUntil { server.consent("anonymous") == "ad=false,data=true" }

        loginWith("8", "dan")
        val backed = Robolectric.buildActivity(DMAOptionActivity::class.java).setup().get()
        assertFalse(backed.findViewById<CheckBox>(R.id.cb_option_ad).isChecked)
        backed.onBackPressed()
        assertFalse(AgreementStore.getBoolean(app, "SDK_DMA_OPTION", "user_data", true))
        waitUntil { server.consent(LoginConfigManager.authInfo!!.uid) == "ad=false,data=false" }

        assertFalse(center().shown(R.id.ll_dma))
        SdkConfig.get().dmaUi2Enabled = true
        val eu = center()
        click(eu, R.id.ll_dma)
        assertEquals(DMAOptionActivity::class.java.name, started().first)
        initSdk(CONFIG.replace("\"DE\"", "\"US\""))
        SdkConfig.get().dmaEnabled = true
        assertFalse(center().shown(R.id.ll_dma))
    }
}
