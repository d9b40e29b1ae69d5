package com.torrora.android.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.sdk.core.ApiClient
import com.sdk.core.ServerConfig
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.SdkConfig
import com.torrora.android.sdk.model.QGUserHolder
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.AccountServer
import standin.SignInActivity

/** Base of the tests: the stand-in server, the SDK started by a game, helpers to wait and sign in. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    /** What the game's listener received, in order. */
    val game = mutableListOf<String>()
    lateinit var gameActivity: Activity
    val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun startSdk() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        SdkConfig.get().apply {
            isNoLoginView = false; useSwitchAccount = false; autoLoginDisabled = false; disableUnbind = false
            dmaEnabled = false; dmaUi2Enabled = false; showUid = true; loginServicesAndPrivacyPolicy = true
        }
        gameActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initSdk(CONFIG)
        LoginConfigManager.endSession()
    }

    /** The game inits the SDK with this server config. */
    fun initSdk(config: String) {
        server.setConfig(config)
        ServerConfig.baseUrl = server.baseUrl()
        SDKImpl.getInstance().init(gameActivity, object : SDKImpl.Listener {
            override fun onInitFinished(success: Boolean, message: String?) { game += "init $success" }
            override fun onLoginFinished(holder: QGUserHolder) { game += "login ${holder.stateCode}" + (holder.msg?.let { " $it" } ?: "") }
            override fun onLogout() { game += "logout" }
            override fun onUserDataChanged(data: Any?) { game += "data" }
            override fun onAccountTrashed() { game += "trashed" }
        })
        waitUntil { "init true" in game }
        game.clear()
    }

    /** Runs the main looper until the condition holds (server answers arrive from other threads). */
    fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** A logged-in user, as a login with this provider account makes it. */
    fun loginWith(type: String, account: String) = logIn("/login/third",
        mapOf("type" to type, "openId" to SignInActivity.uid(type, account).toString(), "token" to "tk_${type}_$account", "name" to account))

    fun logIn(path: String, params: Map<String, String>) {
        var done = false
        ApiClient.login(path, params, false, { fail(it.message) }) { done = true }
        waitUntil { done }
    }

    /** Presses OK on the dialog shown last. */
    fun pressOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next screen the app started. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Plays the user on the stand-in provider sign-in screen the caller opened: picks an account,
     * fails with an error, or (neither) cancels. Activity results go back to the caller.
     */
    fun signIn(caller: Activity, account: String?, error: String? = null) {
        val request = nextStarted()!!
        val intent = Intent(request).putExtra("account", account).putExtra("error", error)
        val screen = Robolectric.buildActivity(SignInActivity::class.java, intent).create().get()
        if (!request.hasExtra("callback") && !request.hasExtra("redirect")) {
            shadowOf(caller).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val server: AccountServer by lazy { AccountServer.start() }

        const val CONFIG = """{"loginTypes":["13","1","8","6","9","10","11","14","16","17","21","22","27"],"countryCode":"DE",
            "showDiscount":true,"productConfig":{"initCZurl":true,"useServiceCenter":true,"comoBanner":true,"czPtb":true},
            "version":{"versionName":"1.0.0","isForceUpdate":false},"agreement":"https://example.org/terms","privacy":""}"""
    }
}
