package com.torrora.android.sdk

import android.app.Activity
import android.content.Intent
import com.sdk.TikTokLoginHelper
import com.torrelia.npqo.ThirdLoginCheckHolder
import com.torrora.android.sdk.activity.CheckThirdLoginBindActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class TikTokAndBindCheckTest : SdkTest() {

    /** TikTokLoginHelper started for 1024, answered by the sign-in screen's intent back to it. */
    private fun tiktok(account: String?, error: String? = null): ShadowActivity {
        TikTokLoginHelper.start(gameActivity)
        val controller = Robolectric.buildActivity(TikTokLoginHelper::class.java, nextStarted()).setup()
        signIn(controller.get(), account, error)
        controller.newIntent(nextStarted())
        return shadowOf(controller.get())
    }

    @Test
    fun tiktokAuthorization() {
        TikTokLoginHelper.start(gameActivity)
        assertEquals(1024, shadowOf(gameActivity).nextStartedActivityForResult.requestCode)
        nextStarted()

        val ok = tiktok("tia")
        assertEquals(Activity.RESULT_OK, ok.resultCode)
        assertEquals("tk_27_tia", ok.resultIntent.getStringExtra("Access_Token"))
        assertTrue(ok.resultIntent.getStringExtra("Code_Verifier")!!.length >= 43)

        assertEquals(Activity.RESULT_CANCELED, tiktok(null).resultCode)

        val failed = tiktok(null, "access refused")
        assertEquals(Activity.RESULT_FIRST_USER, failed.resultCode)
        assertEquals("access refused", failed.resultIntent.getStringExtra("error"))
    }

    @Test
    fun bindCheck() {
        val heard = mutableListOf<String>()
        ThirdLoginCheckHolder.setListener(object : ThirdLoginCheckHolder.CheckListener {
            override fun onSameAccount() { heard += "same" }
            override fun onAnotherAccount() { heard += "another" }
            override fun onCancel() { heard += "cancel" }
            override fun onError(msg: String) { heard += "error $msg" }
        })
        loginWith("8", "gus")
        fun check(type: String, account: String?, error: String? = null): Activity {
            CheckThirdLoginBindActivity.start(gameActivity, type)
            val screen = Robolectric.buildActivity(CheckThirdLoginBindActivity::class.java, nextStarted()).setup().get()
            if (type == "6" || type == "8") signIn(screen, account, error)
            return screen
        }
        check("8", "gus")
        check("8", "other")
        check("6", "gus")
        check("6", null)
        check("8", null, "offline")
        assertTrue(check("9", "gus").isFinishing)
        assertEquals(listOf("same", "another", "another", "cancel", "error offline"), heard)
    }
}
