/*
 * Follows the email-code login from first open to automatic re-login. Leaving the first screen
 * tells the game "login 2"; a sent code disables the send button, an empty code is rejected at
 * once, a wrong one shows the server's error and the right one tells the game "login 1", finishes
 * and stores the new token. Reopening with that token logs in without showing the form.
 */
package com.torrora.android.sdk

import android.view.View
import android.widget.EditText
import com.sdk.core.LoginInfoStore
import com.torrelia.npqo.LoginConfigManager
import com.torrora.android.sdk.login.activity.EmailCodeLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class EmailCodeLoginActivityTest : SdkTest() {

    @Test
    fun emailCodeLogin() {
        val first = Robolectric.buildActivity(EmailCodeLoginActivity::class.java).setup().get()
        first.onBackPressed()
        assertEquals(listOf("login 2"), game)
        assertTrue(first.isFinishing)

        val screen = Robolectric.buildActivity(EmailCodeLoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.root_view).visibility)
        screen.findViewById<EditText>(R.id.et_email).setText("mia@example.org")
        click(screen, R.id.btn_code_send)
        waitUntil { toast() == screen.getString(R.string.gs_common_msg_send_code_successful) }
        assertFalse(screen.findViewById<View>(R.id.btn_code_send).isEnabled)

        click(screen, R.id.btn_login)
        // An empty code is caught locally, so the toast is checked without waiting.
        assertEquals(screen.getString(R.string.gs_common_error_code_empty), toast())
        screen.findViewById<EditText>(R.id.et_code).setText("x")
        click(screen, R.id.btn_login)
        waitUntil { toast() == "Wrong verification code" }
        screen.findViewById<EditText>(R.id.et_code).setText(server.lastCode("mia@example.org"))
        click(screen, R.id.btn_login)
        waitUntil { "login 1" in game }
        assertTrue(screen.isFinishing)
        val user = LoginConfigManager.authInfo!!
        // The stored token is the one later opens read for automatic login.
        assertEquals(user.token, LoginInfoStore.getLastLoginInfo().lastAuthToken)

        // the stored session logs in at once, the form stays hidden
        LoginConfigManager.authInfo = null
        // Clearing authInfo alone leaves that stored token in place.
        val again = Robolectric.buildActivity(EmailCodeLoginActivity::class.java).setup().get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.root_view).visibility)
        // The count reaches 2: one from the form login and one from the automatic login.
        waitUntil { game.count { it == "login 1" } == 2 }
        assertEquals(user.uid, LoginConfigManager.authInfo!!.uid)

        // a stale session: the form shows with no loading over it, and leaving still tells the game
        LoginInfoStore.save("stale")
        val stale = Robolectric.buildActivity(EmailCodeLoginActivity::class.java).setup().get()
        waitUntil { stale.findViewById<View>(R.id.root_view).visibility == View.VISIBLE }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        stale.onBackPressed()
        assertTrue(stale.isFinishing)
        assertEquals("login 2", game.last())
    }
}
