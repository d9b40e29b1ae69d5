/*
 * Robolectric tests of the Apple, Play Games and Line login screens: each builds a screen, plays
 * the sign-in with signIn, then checks the game's recorded callbacks, the kept user and the next
 * started screen. SdkConfig flags and the session carry over between steps, so step order matters.
 */
package com.torrora.android.sdk

import com.sdk.core.LoginInfoStore
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.SdkConfig
import com.torrora.android.sdk.login.HWLoginActivity
import com.torrora.android.sdk.login.activity.AppleLoginActivity
import com.torrora.android.sdk.login.activity.Login11Activity
import com.torrora.android.sdk.login.activity.PlayGameLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import standin.SignInActivity

class ProviderLoginScreensTest : SdkTest() {

    @Test
    fun appleSignInLogsInTheSameAccountAndThenTheSession() {
        val first = Robolectric.buildActivity(AppleLoginActivity::class.java).setup().get()
        signIn(first, "ann")
        waitUntil { "login 1" in game }
        assertTrue(first.isFinishing)
        val uid = LoginConfigManager.authInfo!!.uid
        assertEquals("16", LoginConfigManager.authInfo!!.openType)

        SdkConfig.get().autoLoginDisabled = true
        val again = Robolectric.buildActivity(AppleLoginActivity::class.java).setup().get()
        signIn(again, "ann")
        waitUntil { game.size == 2 }
        assertEquals(uid, LoginConfigManager.authInfo!!.uid)

        SdkConfig.get().autoLoginDisabled = false
        // Only the in-memory user is cleared, so the token kept at the first login remains and the
        // third screen reaches "login 1" without starting a sign-in.
        LoginConfigManager.authInfo = null
        Robolectric.buildActivity(AppleLoginActivity::class.java).setup()
        waitUntil { game.size == 3 }
        assertEquals(listOf("login 1", "login 1", "login 1"), game)
        assertNull(nextStarted())
        assertEquals(uid, LoginConfigManager.authInfo!!.uid)
    }

    @Test
    fun playGamesCancelAndFailureWithoutLoginView() {
        SdkConfig.get().isNoLoginView = true
        val cancelled = Robolectric.buildActivity(PlayGameLoginActivity::class.java).setup().get()
        // Peeks so the request stays queued for signIn, which takes it.
        assertEquals("17", nextStartedPeekType())
        // With no account and no error, sign-in cancels: stateCode 2. An error arrives as
        // stateCode 3 with its message.
        signIn(cancelled, null)
        val failed = Robolectric.buildActivity(PlayGameLoginActivity::class.java).setup().get()
        signIn(failed, null, "no network")
        assertEquals(listOf("login 2", "login 3 no network"), game)
        assertTrue(cancelled.isFinishing && failed.isFinishing)
    }

    @Test
    fun lineRefusedSessionFallsBackToSignInThenToLoginView() {
        LoginInfoStore.save("expired-token")
        val screen = Robolectric.buildActivity(Login11Activity::class.java).setup().get()
        // The refused session answer comes from another thread, so the looper is idled until the
        // sign-in screen is queued.
        waitUntil { SignInActivity::class.java.name == peekStarted()?.component?.className }
        assertNull(LoginInfoStore.getLastLoginInfo().lastAuthToken)
        signIn(screen, null, "denied")
        // The failed sign-in is not reported to the game; the login screen takes over.
        assertEquals(HWLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(screen.isFinishing)
        assertTrue(game.isEmpty())
    }

    private fun peekStarted() = org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity()

    private fun nextStartedPeekType() = peekStarted()?.getStringExtra("type")
}
