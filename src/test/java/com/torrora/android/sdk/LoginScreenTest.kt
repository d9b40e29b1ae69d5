/*
 * Exercises the first-login screen: the terms screen that leads into it and its links, the
 * agreement box that gates each login, password and guest logins, every provider button, provider
 * cancel and error, and which entries show for a given loginTypes list and SdkConfig switches.
 * game records what the game was told: "login 1" for a login, "login 2" for leaving.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.sdk.TikTokLoginHelper
import com.torrelia.npqo.AgreementClickableSpan
import com.torrelia.npqo.AgreementStore
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.LoginFragment
import com.torrora.android.sdk.activity.AgreementActivity
import com.torrora.android.sdk.activity.WebActivity
import com.torrora.android.sdk.login.HWLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LoginScreenTest : SdkTest() {

    private fun loginScreen(): HWLoginActivity = Robolectric.buildActivity(HWLoginActivity::class.java).setup().get()

    /**
     * nextStarted() takes the next started intent; the URL is returned only when that intent
     * targets WebActivity, and null when it targets another screen or nothing started.
     */
    private fun openedUrl(): String? = nextStarted()?.takeIf { it.component!!.className == WebActivity::class.java.name }?.getStringExtra("url")

    @Test
    fun termsLeadToLoginAndTheirPages() {
        val terms = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        click(terms, R.id.tv_agreement_1)
        assertEquals("https://example.org/terms", openedUrl())
        click(terms, R.id.tv_agreement_2)
        // The two links open different pages: terms the configured address, privacy a page bundled
        // in the app's assets.
        assertEquals("file:///android_asset/qg_terms.html#privacy", openedUrl())
        terms.findViewById<CheckBox>(R.id.cb_agree_1).isChecked = true
        terms.findViewById<CheckBox>(R.id.cb_agree_2).isChecked = true
        click(terms, R.id.btn_confirm)

        // Confirming both boxes starts HWLoginActivity; built from that intent it shows
        // LoginFragment with its agreement box already checked.
        val login = Robolectric.buildActivity(HWLoginActivity::class.java, nextStarted()).setup().get()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.qg_main_content) is LoginFragment)
        assertTrue(login.findViewById<CheckBox>(R.id.cb_agree).isChecked)
        val clause = login.findViewById<TextView>(R.id.tv_clause_content).text as Spanned
        // The first clause span in the login screen opens the same terms address as the terms
        // screen.
        clause.getSpans(0, clause.length, AgreementClickableSpan::class.java)[0].onClick(login.findViewById(R.id.tv_clause_content))
        assertEquals("https://example.org/terms", openedUrl())
    }

    @Test
    fun firstLoginByPasswordAndGuest() {
        server.createAccount("eva@example.org", "abc12345")
        val screen = loginScreen()
        // Until the box is checked, a login entry only toasts the agreement prompt.
        click(screen, R.id.ib_guest)
        assertEquals(screen.getString(R.string.sdk_agreement_content3), toast())
        screen.findViewById<CheckBox>(R.id.cb_agree).isChecked = true

        screen.findViewById<EditText>(R.id.et_account).setText("eva@example.org")
        // With the password empty the click sends nothing, so no pending login exists.
        click(screen, R.id.btn_login)
        assertNull(LoginConfigManager.pendingAuth)
        screen.findViewById<EditText>(R.id.et_password).setText("wrong1")
        // Each retry first waits a second of looper time for the login button's repeat-click
        // guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(screen, R.id.btn_login)
        waitUntil { toast() == "Incorrect account or password" }
        screen.findViewById<EditText>(R.id.et_password).setText("abc12345")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(screen, R.id.btn_login)
        waitUntil { "login 1" in game }
        // A password login records openType "13".
        assertEquals("13", LoginConfigManager.authInfo!!.openType)
        assertTrue(screen.isFinishing)

        AgreementStore.setAgreed(app)
        // Two guest logins give the same uid; game already holds one "login 1", so the wait in
        // round it is for size it + 2: 2, then 3.
        val guestUids = List(2) {
            click(loginScreen(), R.id.ib_guest)
            waitUntil { game.size == it + 2 }
            LoginConfigManager.authInfo!!.uid
        }
        assertEquals(guestUids[0], guestUids[1])

        val back = loginScreen()
        back.onBackPressed()
        // Back without logging in adds "login 2" after the three logins.
        assertEquals(listOf("login 1", "login 1", "login 1", "login 2"), game)
        assertTrue(back.isFinishing)
    }

    @Test
    fun firstLoginWithEachProvider() {
        AgreementStore.setAgreed(app)
        // Each button is paired with the openType expected after signing in with it.
        val buttons = listOf(
            R.id.ll_google_login to "8", R.id.ib_facebook to "6", R.id.ib_twitter to "10", R.id.ib_line to "11",
            R.id.ib_naver to "6", R.id.ib_apple to "16", R.id.ib_playgame to "17", R.id.ib_taptap to "21",
            R.id.ib_qoo to "22", R.id.ib_vk to "14", R.id.ib_tiktok to "27"
        )
        for ((button, type) in buttons) {
            val screen = loginScreen()
            click(screen, button)
            // TikTok signs in through its own TikTokLoginHelper activity: the test runs it on the
            // request intent, completes sign-in, delivers the returned intent through newIntent,
            // then feeds the helper's result back to the login screen as an activity result. Other
            // providers answer the login screen directly.
            if (type == "27") {
                val request = nextStarted()!!
                val tiktok = Robolectric.buildActivity(TikTokLoginHelper::class.java, request).setup()
                signIn(tiktok.get(), "pat")
                tiktok.newIntent(nextStarted())
                shadowOf(screen).receiveResult(request, shadowOf(tiktok.get()).resultCode, shadowOf(tiktok.get()).resultIntent)
            } else {
                signIn(screen, "pat")
            }
            waitUntil { screen.isFinishing }
            assertEquals(type, LoginConfigManager.authInfo!!.openType)
        }
        assertEquals(List(buttons.size) { "login 1" }, game)
        // After these logins the floating view tagged FLOAT_VIEW_TAG is in the game's window.
        assertTrue(gameActivity.window.decorView.findViewWithTag<View>(SDKImpl.FLOAT_VIEW_TAG) != null)
    }

    @Test
    fun providerCancelAndErrorKeepTheScreen() {
        AgreementStore.setAgreed(app)
        val screen = loginScreen()
        click(screen, R.id.ll_google_login)
        // A null user stands for a cancel and an error string for a failure shown as a toast;
        // neither finishes the screen, tells the game or leaves a pending login.
        signIn(screen, null)
        click(screen, R.id.ib_vk)
        signIn(screen, null, "blocked")
        assertEquals("blocked", toast())
        assertTrue(!screen.isFinishing && game.isEmpty() && LoginConfigManager.pendingAuth == null)
    }

    @Test
    fun entriesFollowTheConfiguredLogins() {
        // Each case re-inits the SDK with a config of only these login types plus extra JSON, then
        // applies the SdkConfig settings before opening a new login screen.
        fun screen(types: String, extra: String = "", settings: com.torrelia.npqo.SdkConfig.() -> Unit = {}): Activity {
            initSdk("""{"loginTypes":[$types]$extra}""")
            com.torrelia.npqo.SdkConfig.get().settings()
            return loginScreen()
        }
        // Gives the visibility of each id as true or false, in the order passed.
        fun Activity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

        // many logins: icons only, the guest/Facebook row stays hidden
        val many = screen(""""13","1","8","6","9","10"""")
        // In id order: logo, Google row, guest and Facebook icons and login button shown;
        // guest/Facebook row, Line icon and title hidden.
        assertEquals(listOf(true, true, false, true, true, false, true, false),
            many.shown(R.id.iv_login_logo, R.id.ll_google_login, R.id.ll_guest_and_fb, R.id.ib_guest, R.id.ib_facebook, R.id.ib_line, R.id.btn_login, R.id.tv_title))
        // email, guest and Facebook: the row with both and the gap between them, no icons
        assertEquals(listOf(true, true, true, false, false),
            screen(""""13","1","6"""").shown(R.id.ll_guest_and_fb, R.id.ll_guest_login_new, R.id.interval_tv, R.id.ib_guest, R.id.ib_facebook))
        // guest without Facebook or email: the row holds the guest entry alone, the form is hidden
        assertEquals(listOf(true, true, false, false, false, false),
            screen(""""1","8"""").shown(R.id.ll_guest_and_fb, R.id.ll_guest_login_new, R.id.ll_fb_login_new, R.id.interval_tv, R.id.email_password_layout, R.id.btn_login))
        // Facebook without guest: the large Facebook button instead of the row
        assertEquals(listOf(true, false), screen(""""13","6","8"""").shown(R.id.ll_fb_login, R.id.ll_guest_and_fb))
        // the large Facebook button when the game asks for it
        assertEquals(listOf(true, false), screen(""""13","6","1","8","9"""") { facebookLargeBtn = true }.shown(R.id.ll_fb_login, R.id.ib_facebook))
        // links configured: the compact header gives Google an icon
        assertEquals(listOf(false, false, true, false),
            screen(""""13","8","6"""", ""","agreement":"https://a","privacy":"https://p"""")
                .shown(R.id.iv_login_logo, R.id.tv_title, R.id.ib_google, R.id.ll_google_login))
        // no logo: the title instead; no agreement section: the box is checked and hidden
        assertEquals(listOf(false, true, false), screen(""""13"""") { showLoginLogo = false; loginServicesAndPrivacyPolicy = false }
            .shown(R.id.iv_login_logo, R.id.tv_title, R.id.ll_agreement))
        // Puts back facebookLargeBtn and showLoginLogo, which the cases above changed on
        // SdkConfig.
        com.torrelia.npqo.SdkConfig.get().apply { facebookLargeBtn = false; showLoginLogo = true }
    }
}
