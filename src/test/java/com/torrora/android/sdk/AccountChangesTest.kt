/*
 * Drives the account screens (bind email, change password, change bound email, delete account)
 * against the test server, asserting on visible views, activity results, stored login state and
 * the messages recorded in game. Server replies arrive asynchronously, so each is awaited with
 * waitUntil before asserting. Buttons that drop fast repeat clicks are pressed through clickLater,
 * which first moves the main looper's clock on by a second.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sdk.core.LoginInfoStore
import com.sdk.core.NewEmailFragment
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.ThirdLoginCheckHolder
import com.torrora.android.sdk.user.BindEmailActivity
import com.torrora.android.sdk.user.activity.ChangePwdActivity
import com.torrora.android.sdk.user.activity.EmailBindChangeActivity
import com.torrora.android.sdk.user.activity.TrashAccountActivity
import com.torrora.android.sdk.user.activity.UserCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class AccountChangesTest : SdkTest() {

    private fun Activity.type(id: Int, text: String?) = findViewById<EditText>(id).setText(text)

    /** Clicks a button that drops quick second clicks. */
    private fun clickLater(activity: Activity, id: Int) {
        // A second of looper time lets the button's repeat-click guard lapse before the next
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        click(activity, id)
    }

    private fun passwordUser(email: String) {
        // Creates the account on the server and logs in with the same password, so the screens see
        // a logged-in password user.
        server.createAccount(email, "abc12345")
        logIn("/login/password", mapOf("account" to email, "password" to "abc12345"))
    }

    @Test
    fun bindEmail() {
        val failures = mutableListOf<String>()
        // Each bind failure is kept as "code message" so the server's error codes can be checked
        // in order at the end.
        ThirdLoginCheckHolder.setBindFailedListener { code, msg -> failures += "$code $msg" }
        server.createAccount("own@example.org", "abc12345")
        // Type "1" equals InitData.TYPE_GUEST, so this binds an email to a guest login.
        loginWith("1", "device-9")
        BindEmailActivity.start(gameActivity)
        // nextStarted() returns the intent BindEmailActivity.start fired, so the screen gets the
        // same extras a real launch gives it.
        val screen = Robolectric.buildActivity(BindEmailActivity::class.java, nextStarted()).setup().get()
        screen.type(R.id.et_email, "new@example.org")
        click(screen, R.id.btn_code_send)
        // The success dialog is looked up by fragment tag, which is its message text; the send
        // button is then disabled while its countdown runs.
        waitUntil { screen.supportFragmentManager.findFragmentByTag(screen.getString(R.string.gs_common_msg_send_code_successful)) != null }
        assertFalse(screen.findViewById<View>(R.id.btn_code_send).isEnabled)

        screen.type(R.id.et_code, "x")
        screen.type(R.id.et_password, "abc12345")
        click(screen, R.id.bt_submit)
        // Two failures in a row: a wrong code, then an email owned by another account; after both,
        // bindStatus is -1, the latest dialog shows the already-bound text and the listener holds
        // both server codes in order.
        waitUntil { toast() == "Wrong verification code" }
        screen.type(R.id.et_email, "own@example.org")
        clickLater(screen, R.id.bt_submit)
        waitUntil { failures.size == 2 }
        assertEquals(-1, LoginConfigManager.bindStatus)
        assertEquals(screen.getString(R.string.hw_accountCenter_email_band), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(listOf("40030 Wrong verification code", "40045 This email is already bound to another account"), failures)

        screen.type(R.id.et_email, "new@example.org")
        // The code the server last sent to the new address completes the bind: RESULT_OK,
        // bindStatus 1, and the bound email's buid is the new address.
        screen.type(R.id.et_code, server.lastCode("new@example.org"))
        clickLater(screen, R.id.bt_submit)
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, LoginConfigManager.bindStatus)
        assertEquals("new@example.org", LoginConfigManager.authInfo!!.bindInfo!!.bindEmail!!.buid)

        // Built without start's intent and closed with the exit button, the screen finishes with
        // RESULT_FIRST_USER and bindStatus resets to 0.
        val closed = Robolectric.buildActivity(BindEmailActivity::class.java).setup().get()
        click(closed, R.id.ib_exit)
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(closed).resultCode)
        assertEquals(0, LoginConfigManager.bindStatus)

        // Adding closeBdMailVerify to the product config hides the code row, so an email and
        // password alone bind it.
        initSdk(CONFIG.replace("\"czPtb\":true", "\"czPtb\":true,\"closeBdMailVerify\":true"))
        loginWith("8", "ned")
        val unverified = Robolectric.buildActivity(BindEmailActivity::class.java).setup().get()
        assertEquals(View.GONE, unverified.findViewById<View>(R.id.ll_code).visibility)
        unverified.type(R.id.et_email, "ned@example.org")
        unverified.type(R.id.et_password, "abc12345")
        click(unverified, R.id.bt_submit)
        waitUntil { unverified.isFinishing }
        assertEquals("ned@example.org", LoginConfigManager.authInfo!!.bindInfo!!.bindEmail!!.buid)
    }

    @Test
    fun changePassword() {
        passwordUser("cal@example.org")
        val screen = Robolectric.buildActivity(ChangePwdActivity::class.java).setup().get()
        screen.type(R.id.et_old_pw, "abc12345")
        screen.type(R.id.et_new_pw, "short")
        // The new-password checks run locally: too short, then equal to the old one, each toasts
        // at once with no waiting.
        click(screen, R.id.bt_submit)
        assertEquals(screen.getString(R.string.gs_common_error_password_invalid), toast())
        screen.type(R.id.et_new_pw, "abc12345")
        click(screen, R.id.bt_submit)
        assertEquals(screen.getString(R.string.hw_changePassword_can_not_equal), toast())
        screen.type(R.id.et_old_pw, "wrong123")
        screen.type(R.id.et_new_pw, "new12345")
        click(screen, R.id.bt_submit)
        // Only a wrong old password reaches the server, so its error text is awaited.
        waitUntil { toast() == "The old password is wrong" }

        screen.type(R.id.et_old_pw, "abc12345")
        click(screen, R.id.bt_submit)
        waitUntil { screen.supportFragmentManager.findFragmentByTag(screen.getString(R.string.gs_common_msg_success)) != null }
        // Accepting the success dialog finishes the screen, logs the user out and tells the game
        // "logout"; the closing login shows the server accepts the new password.
        pressOk()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("logout"), game)
        assertFalse(LoginConfigManager.isLoggedIn())
        logIn("/login/password", mapOf("account" to "cal@example.org", "password" to "new12345"))
    }

    @Test
    fun changeBoundEmail() {
        passwordUser("old@example.org")
        val left = Robolectric.buildActivity(EmailBindChangeActivity::class.java).setup().get()
        left.onBackPressed()
        assertTrue(left.isFinishing)
        val screen = Robolectric.buildActivity(EmailBindChangeActivity::class.java).setup().get()
        // The first step shows the current bound address and must verify it by code before
        // NewEmailFragment takes over qg_main_content.
        assertEquals("old@example.org", screen.findViewById<TextView>(R.id.tv_email).text.toString())
        click(screen, R.id.btn_code_send)
        waitUntil { server.lastCode("old@example.org") != null }
        screen.type(R.id.et_code, server.lastCode("old@example.org"))
        click(screen, R.id.bt_submit)
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.qg_main_content) is NewEmailFragment)

        screen.type(R.id.et_email, "liv@ex.org")
        click(screen, R.id.btn_code_send)
        waitUntil { server.lastCode("liv@ex.org") != null }
        // A wrong code for the new address keeps the screen with the server's error; the right one
        // finishes it with RESULT_OK.
        screen.type(R.id.et_code, "x")
        click(screen, R.id.bt_submit)
        waitUntil { toast() == "Wrong verification code" }
        screen.type(R.id.et_code, server.lastCode("liv@ex.org"))
        clickLater(screen, R.id.bt_submit)
        waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        assertEquals("Email ( liv@ex.org )", center.findViewById<TextView>(R.id.tv_email).text.toString())
    }

    @Test
    fun formRules() {
        val password = Robolectric.buildActivity(ChangePwdActivity::class.java).setup().get()
        // The two CJK characters are dropped as typed, and 11 repeats of "a1" (22 characters) are
        // cut to 20.
        password.type(R.id.et_new_pw, "ab中文12")
        assertEquals("ab12", password.findViewById<EditText>(R.id.et_new_pw).text.toString())
        password.type(R.id.et_new_pw, "a1".repeat(11))
        assertEquals(20, password.findViewById<EditText>(R.id.et_new_pw).text.length)
        password.type(R.id.et_old_pw, "abc12345")
        // Eight letters with no digit pass the length limit but are still rejected as invalid.
        password.type(R.id.et_new_pw, "abcdefgh")
        click(password, R.id.bt_submit)
        assertEquals(password.getString(R.string.gs_common_error_password_invalid), toast())

        val login = Robolectric.buildActivity(com.torrora.android.sdk.login.activity.EmailCodeLoginActivity::class.java).setup().get()
        val send = login.findViewById<TextView>(R.id.btn_code_send)
        login.type(R.id.et_email, "not-an-email")
        // A malformed address is rejected by toast before anything is sent.
        click(login, R.id.btn_code_send)
        assertEquals(login.getString(R.string.gs_common_msg_email_invalid), toast())
        login.type(R.id.et_email, "kim@example.org")
        clickLater(login, R.id.btn_code_send)
        waitUntil { !send.isEnabled }
        // Sixty seconds of looper time end the countdown: the button is enabled again with its
        // original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(send.isEnabled)
        assertEquals(login.getString(R.string.gs_common_btn_send_code), send.text.toString())
    }

    @Test
    fun deleteAccount() {
        loginWith("8", "tom")
        val closed = Robolectric.buildActivity(TrashAccountActivity::class.java).setup().get()
        click(closed, R.id.btn_cancel)
        assertTrue(closed.isFinishing && LoginConfigManager.isLoggedIn())

        val screen = Robolectric.buildActivity(TrashAccountActivity::class.java).setup().get()
        // Confirm deletes the account: the game hears "trashed", the session and stored token are
        // cleared, and an OK button appears to close the screen.
        click(screen, R.id.btn_confirm)
        waitUntil { "trashed" in game }
        assertFalse(LoginConfigManager.isLoggedIn())
        assertEquals(null, LoginInfoStore.getLastLoginInfo().lastAuthToken)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_ok).visibility)
        click(screen, R.id.btn_ok)
        assertTrue(screen.isFinishing)

        loginWith("8", "tom")
        // startWithoutUi deletes the newly logged-in account with no confirm step and finishes by
        // itself, adding a second "trashed".
        TrashAccountActivity.startWithoutUi(gameActivity)
        val direct = Robolectric.buildActivity(TrashAccountActivity::class.java, nextStarted()).setup().get()
        waitUntil { direct.isFinishing }
        assertEquals(listOf("trashed", "trashed"), game)

        // Run again for the account already deleted, the screen still finishes, showing the
        // server's session-expired message as a toast.
        TrashAccountActivity.startWithoutUi(gameActivity)
        val refused = Robolectric.buildActivity(TrashAccountActivity::class.java, nextStarted()).setup().get()
        waitUntil { refused.isFinishing }
        assertEquals("The session has expired, please log in again", toast())
    }
}
