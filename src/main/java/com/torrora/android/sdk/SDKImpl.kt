/*
 * Singleton entry point between the game and the SDK. init registers an activity tracker on the
 * Application and loads "/config" into LoginConfigManager. It then reports to the Listener and may
 * open CheckActivity on the game's activity. Login ends in loginFinishNotifyGame, while logout and
 * trashing go through endSession; both finish with refreshFloatView, which adds or removes the
 * tagged account button to match LoginConfigManager.isLoggedIn. Activities are held only through
 * weak references, and init must run before getContext.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.sdk.core.ApiClient
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.SdkConfig
import com.torrelia.npqo.VersionHelper
import com.torrora.android.sdk.activity.CheckActivity
import com.torrora.android.sdk.base.BaseActivity
import com.torrora.android.sdk.http.bean.LoginConfig
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.user.activity.TrashAccountActivity
import com.torrora.android.sdk.user.activity.UserCenterActivity
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/** The game's entry to the SDK. */
class SDKImpl private constructor() {

    /** What the game is told. */
    interface Listener {
        fun onInitFinished(success: Boolean, message: String?)
        fun onLoginFinished(holder: QGUserHolder)
        fun onLogout()
        fun onUserDataChanged(data: Any?)
        fun onAccountTrashed()
    }

    /**
     * Only the Application is stored here, never an Activity.
     */
    private var context: Context? = null
    private var listener: Listener? = null
    /**
     * This is the last activity created or resumed. Destruction does not clear it, so it may refer
     * to a finished activity.
     */
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * The activity the float button lives on: the one init was called with, or the last non-SDK
     * activity passed to refreshFloatView.
     */
    private var gameActivity: WeakReference<Activity>? = null

    private val activityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Keeps the context, tracks the current activity, loads the server's config and tells the
     * game; when the config names a newer version, the update prompt opens on the game's activity.
     */
    fun init(context: Context, listener: Listener) {
        val application = context.applicationContext as Application
        // Registration happens only when the stored context differs from this Application, so a
        // second init does not add the tracker twice.
        if (this.context !== application) application.registerActivityLifecycleCallbacks(activityTracker)
        this.context = application
        this.listener = listener
        // When init gets a non-Activity context, the update prompt and the float button wait until
        // refreshFloatView supplies an activity.
        if (context is Activity) {
            currentActivity = WeakReference(context)
            gameActivity = WeakReference(context)
        }
        // On failure the game gets onInitFinished(false, message). On success the config is
        // replaced before the game is told.
        ApiClient.post("/config", emptyMap(), { listener.onInitFinished(false, it.message) }) { data ->
            LoginConfigManager.loginConfig = LoginConfig(data)
            listener.onInitFinished(true, null)
            val version = LoginConfigManager.getConfigData().version
            val game = gameActivity?.get()
            // The prompt needs a version in the config and a living game activity. For example,
            // "1.2.10" against an installed "1.2.9" opens it.
            if (version != null && game != null && isNewer(version.versionName, VersionHelper.getVersionName(game))) {
                CheckActivity.start(game)
            }
        }
    }

    /**
     * Before init this throws IllegalStateException.
     */
    fun getContext(): Context = context ?: error("SDKImpl.init has not been called")

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /**
     * getConfig and getFeatureConfig return the same SdkConfig instance.
     */
    fun getConfig() = SdkConfig.getInstance()

    fun getFeatureConfig() = SdkConfig.getInstance()

    fun loginFinishNotifyGame(holder: QGUserHolder) {
        listener?.onLoginFinished(holder)
        // Passing null keeps the stored game activity and only adds the button now that a user is
        // logged in.
        refreshFloatView(null)
    }

    fun notifyUserDataChanged(data: Any?) {
        listener?.onUserDataChanged(data)
    }

    fun logout(activity: Activity?) {
        // The session is cleared before onLogout, so the game sees a logged-out state inside the
        // callback.
        endSession(activity)
        listener?.onLogout()
    }

    /** The old session ends with the old password. */
    fun onPasswordChanged(activity: Activity) = logout(activity)

    fun onAccountTrashed(activity: Activity) {
        // Same order as logout: the state is cleared before the game hears onAccountTrashed.
        endSession(activity)
        listener?.onAccountTrashed()
    }

    fun showTrashAccount(activity: Activity) = TrashAccountActivity.start(activity)

    /**
     * The floating account button on the game's activity: shown while a user is logged in, it
     * opens the account center.
     */
    fun refreshFloatView(activity: Activity?) {
        // SDK screens (BaseActivity) never become the game activity, so the button stays on the
        // game's own window.
        if (activity != null && activity !is BaseActivity) gameActivity = WeakReference(activity)
        val game = gameActivity?.get() ?: return
        val content = game.findViewById<FrameLayout>(android.R.id.content) ?: return
        // The tag lookup keeps at most one button per window. Adding happens only when none is
        // present and removing only when one is, so repeated calls change nothing.
        val button = content.findViewWithTag<View>(FLOAT_VIEW_TAG)
        if (LoginConfigManager.isLoggedIn() && button == null) {
            val floatButton = Button(game)
            floatButton.tag = FLOAT_VIEW_TAG
            floatButton.text = "Account"
            // The listener captures this game activity, which the button itself is attached to.
            floatButton.setOnClickListener { UserCenterActivity.start(game) }
            content.addView(floatButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        } else if (!LoginConfigManager.isLoggedIn() && button != null) {
            content.removeView(button)
        }
    }

    /**
     * The order is: clear the user, close any open account center, then refresh, which removes the
     * button because nobody is logged in.
     */
    private fun endSession(activity: Activity?) {
        LoginConfigManager.endSession()
        EventBus.getDefault().post(UserCenterActivity.CloseEvent())
        refreshFloatView(activity)
    }

    /** Whether the dotted version a is newer than b. */
    private fun isNewer(a: String, b: String): Boolean {
        // Non-numeric parts count as 0, so "1.x" reads as [1, 0].
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Missing trailing parts count as 0, so "1.0" against "1" is equal and not newer.
            val diff = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    companion object {
        /**
         * This tag is how refreshFloatView finds its own button among the content view's children.
         */
        const val FLOAT_VIEW_TAG = "sdk_float_view"
        private val instance = SDKImpl()

        @JvmStatic
        fun getInstance() = instance

        /** The game's role id, shown in the account center. */
        @JvmStatic
        var roleId = ""

        /** The game's gift page. */
        @JvmStatic
        var customLink = ""
    }
}
