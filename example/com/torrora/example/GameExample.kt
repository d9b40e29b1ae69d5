/*
 * Drives the SDK end to end inside a Robolectric test. It starts AccountServer, points
 * ServerConfig.baseUrl at it and inits SDKImpl with a listener that records every callback into
 * received. It then walks through the agreement screen and the guest login, with each screen
 * launched by the one before and built with open. Because ApiClient answers on the main thread
 * through a Handler, waitFor pumps the main looper until a callback lands. The test ends by
 * asserting that exactly two events arrived, init then login, in that order.
 */
package com.torrora.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.sdk.core.ServerConfig
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.activity.AgreementActivity
import com.torrora.android.sdk.model.QGUserHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountServer

/**
 * The game's part, run under Robolectric: start the stand-in account server, point the SDK at it,
 * init it, open the terms screen, agree, and log in as a guest.
 *   mvn -q test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
open class GameExample {
    /**
     * Events in arrival order; the final assertEquals compares the whole list, so any extra
     * callback, a logout say, fails the test.
     */
    private val received = mutableListOf<String>()

    private fun game(event: String) {
        received += event
        println("game receives: $event")
    }

    @Test
    fun play() {
        val server = AccountServer.start()
        // ApiClient builds each request URL from baseUrl at call time, so setting it before init
        // sends every later request to the local server.
        ServerConfig.baseUrl = server.baseUrl()
        println("account server stand-in on ${server.baseUrl()}")

        val gameActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SDKImpl.getInstance().init(gameActivity, object : SDKImpl.Listener {
            override fun onInitFinished(success: Boolean, message: String?) = game("init success=$success")
            override fun onLoginFinished(holder: QGUserHolder) = game("login stateCode=${holder.stateCode}")
            override fun onLogout() = game("logout")
            override fun onUserDataChanged(data: Any?) = game("user data changed")
            override fun onAccountTrashed() = game("account deleted")
        })
        // Init answers asynchronously, and the first recorded event is taken as its result.
        waitFor { received.isNotEmpty() }

        // start only fires the intent; open turns that recorded intent into a live activity.
        AgreementActivity.start(gameActivity)
        val terms = open(gameActivity) as AgreementActivity
        println("terms screen: " + terms.findViewById<TextView>(R.id.tv_agreement_content).text)
        // Both checkboxes are ticked before Confirm is clicked, and the next activity the terms
        // screen starts is treated as the login screen.
        terms.findViewById<CheckBox>(R.id.cb_agree_1).isChecked = true
        terms.findViewById<CheckBox>(R.id.cb_agree_2).isChecked = true
        terms.findViewById<View>(R.id.btn_confirm).performClick()

        val login = open(terms)
        // Pumps the looper until ib_guest is in the layout, since the login screen may add it only
        // after its own work settles.
        waitFor { login.findViewById<View>(R.id.ib_guest) != null }
        println("login screen offers: " + visibleEntries(login.findViewById(R.id.frame_login)).joinToString())
        login.findViewById<View>(R.id.ib_guest).performClick()
        // A size above one means a second event has arrived, expected to be the login callback
        // with stateCode 1.
        waitFor { received.size > 1 }

        // The float view is looked up by tag on the game's decor view; the safe call means a
        // missing button prints null instead of failing here.
        val floatView = gameActivity.window.decorView.findViewWithTag<TextView>(SDKImpl.FLOAT_VIEW_TAG)
        println("game screen shows the SDK's button: " + floatView?.text)
        server.stop()
        assertEquals(listOf("init success=true", "login stateCode=1"), received)
    }

    /** Builds the screen the activity started, as Android would. */
    private fun open(from: Activity): Activity {
        // nextStartedActivity takes the most recent intent Robolectric recorded for from; if from
        // started nothing it is null and intent.component throws.
        val intent = shadowOf(from).nextStartedActivity
        // The intent's component names the class, and asSubclass fails at once if that class is
        // not an Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // Passing the intent keeps its extras visible to the new activity; setup drives it through
        // create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Collects what a user could read in a view tree, depth first. A hidden view hides its whole
     * subtree, a TextView gives its text or, when that is empty, its hint, and another view gives
     * its content description. For example, a visible frame holding an EditText hinted Account and
     * an ImageButton described Guest yields [Account, Guest].
     */
    private fun visibleEntries(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleEntries(view.getChildAt(it)) }
        view is TextView && (view.text.isNotEmpty() || view.hint != null) -> listOf(view.text.ifEmpty { view.hint }.toString())
        view.contentDescription != null -> listOf(view.contentDescription.toString())
        else -> emptyList()
    }

    /**
     * Polls up to 500 rounds. Each round runs the tasks queued on the paused main looper, checks
     * the condition, then sleeps 10 ms so background threads such as ApiClient's executor can post
     * their answers. That is about five seconds of sleeping before error throws
     * IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        error("the SDK did not answer")
    }
}
