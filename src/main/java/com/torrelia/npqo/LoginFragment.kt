/*
 * Builds the login screen from the inflated layout, shows or hides each sign-in entry according to
 * the InitData flags and SdkConfig, and starts the matching login helper when one is
 * clicked. Third-party helpers report back through the single loginCallback object, which tracks
 * the result by openType, hides loading on cancel or error, and forwards everything to
 * getListener(). Results that arrive as activity results are routed in onActivityResult, either to
 * the helpers themselves or, for request codes 1211 and 1024, decoded here into loginCallback
 * calls. Most click handlers first go through checkAgreement, which blocks the action while the
 * agreement box is unchecked.
 */
package com.torrelia.npqo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.http.bean.InitData
import com.torrora.android.sdk.thirdlogin.VKLoginHelper
import com.sdk.TikTokLoginHelper

/**
 * Login fragment.
 * Displays login options (Google, Facebook, Guest, etc.) based on [InitData] configuration.
 */
class LoginFragment : BaseLoginFragment(), View.OnClickListener {

    // ---- Views ----
    private var logoImage: ImageView? = null
    private var titleText: TextView? = null
    private var forgotText: TextView? = null
    /**
     * Made clickable again by onMessageEvent when an "action.login_failed" event arrives.
     */
    private var loginButton: TextView? = null
    private var guestLoginLayout: LinearLayout? = null
    private var fbLoginNewLayout: LinearLayout? = null
    private var fbLoginLayout: LinearLayout? = null
    private var googleLoginLayout: LinearLayout? = null
    /**
     * Container shown or hidden only by updateButtonVisibility, which also decides whether
     * guestLoginLayout and fbLoginNewLayout stay visible.
     */
    private var guestAndFbLayout: LinearLayout? = null
    private var forgotRegisterLayout: LinearLayout? = null
    private var loginIconLayout: LinearLayout? = null
    private var emailPasswordLayout: LinearLayout? = null
    private var clauseText: TextView? = null
    /**
     * Its checked state is the gate read by checkAgreement; setupAgreement seeds it from
     * AgreementStore, or forces it true when the agreement section is hidden.
     */
    private var agreeCheckBox: CheckBox? = null
    private var agreementLayout: LinearLayout? = null
    /**
     * Visible only when updateButtonVisibility leaves both guestLoginLayout and fbLoginNewLayout
     * visible.
     */
    private var intervalText: TextView? = null

    // ---- Icon buttons ----
    private var googleButton: ImageButton? = null
    private var facebookButton: ImageButton? = null
    private var guestButton: ImageButton? = null
    /**
     * Wired to onFacebookLoginClick, so it starts fbLoginHelper; its visibility follows
     * showNaverLogin.
     */
    private var naverButton: ImageButton? = null
    private var lineButton: ImageButton? = null
    private var twitterButton: ImageButton? = null
    private var vkButton: ImageButton? = null
    private var appleButton: ImageButton? = null
    /**
     * Clicks go to onPlayGameClick (QooLoginHelper), while visibility follows showPlayGameLogin.
     */
    private var playGameButton: ImageButton? = null
    private var tapTapButton: ImageButton? = null
    /**
     * Clicks go to onQooClick (AccountLoginHelper), while visibility follows
     * showQooLogin.
     */
    private var qooButton: ImageButton? = null
    private var tikTokButton: ImageButton? = null

    // ---- Login panel ----
    private var loginPanel: LoginPanel? = null

    // ---- Helpers (lazy) ----
    private val facebookHelper by lazy { FacebookLoginManager().apply { setCallback(loginCallback) } }
    /**
     * Each lazy builds its helper on first access; the ones calling requireActivity() must not be
     * touched before the fragment is attached, since requireActivity() throws then. loginCallback
     * is declared below these, which works because the lambdas only read it when first evaluated,
     * after construction. tapTapHelper gets the callback per call in onTapTapClick instead.
     * onActivityResult touches facebookHelper, twitterHelper and lineHelper only when their show
     * flag is set, so helpers for disabled logins are not built there.
     */
    private val fbLoginHelper by lazy { FbLoginManager().apply { initialize(requireActivity(), loginCallback) } }
    private val twitterHelper by lazy { TwitterLoginHelper().apply { initialize(requireActivity(), loginCallback) } }
    private val lineHelper by lazy { LineLoginHelper().apply { initialize(requireActivity(), loginCallback) } }
    private val tapTapHelper by lazy { TapTapLoginHelper() }

    /**
     * Shared login callback for third-party logins; forwards results to the listener.
     */
    private val loginCallback = object : LoginCallback() {
        // Only openType "8" and "6" are tracked; every other code is forwarded to the listener
        // untouched.
        override fun onLoginSuccess(uid: String, userName: String, accessToken: String, appToken: String, openType: String) {
            Log.d("GSLoginFragment", "loginSuccessful $openType")
            when (openType) {
                "8" -> LoginTracker.trackGoogleSuccess()
                "6" -> LoginTracker.trackFacebookSuccess()
            }
            // When getListener() returns null the result is dropped after logging and tracking.
            getListener()?.onLoginSuccess(uid, userName, accessToken, appToken, openType)
        }

        override fun onLoginCancel(openType: String) {
            Log.d("GSLoginFragment", "loginCancel")
            when (openType) {
                "8" -> LoginTracker.trackGoogleCancel()
                "6" -> LoginTracker.trackFacebookCancel()
            }
            // hideLoading runs before the listener call, so the loading state is cleared even when
            // no listener is attached.
            hideLoading()
            getListener()?.onLoginCancel()
        }

        // Same tracking pattern as cancel, with the message passed to the tracker and then to the
        // listener; openType itself is not forwarded.
        override fun onLoginError(openType: String, message: String) {
            Log.d("GSLoginFragment", "loginError $message")
            when (openType) {
                "8" -> LoginTracker.trackGoogleError(message)
                "6" -> LoginTracker.trackFacebookError(message)
            }
            hideLoading()
            getListener()?.onLoginError(message)
        }
    }

    // ==================== LIFECYCLE ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tracked in onCreate rather than onCreateView, so it fires once per fragment instance and
        // not again when only the view is recreated.
        LoginTracker.trackPageOpen()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("GSLoginFragment", "onCreateView")
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.hw_fragment_login_for_switch, container, false)
        // initViews must come first: bindClickListeners and setupAgreement use the view fields it
        // assigns, and with them still null every ?. call would silently do nothing.
        initViews(view)
        bindClickListeners()
        setupAgreement()
        return view
    }

    override fun onStop() {
        Log.d("GSLoginFragment", "onStop")
        // loginPanel keeps its reference after release; it is replaced only when onCreateView runs
        // initViews again.
        loginPanel?.release()
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every enabled helper is handed every result regardless of requestCode, so which one acts
        // depends on the helpers' own checks.
        if (InitData.showFBLogin) {
            // Reaching facebookHelper here builds it on first use if no click has done so yet.
            facebookHelper.onActivityResult(requestCode, resultCode, data)
        }
        if (InitData.showGoogleLogin) {
            GoogleLoginHelper.onActivityResult(requireActivity(), requestCode, resultCode, data)
        }
        if (InitData.showTwitterLogin) {
            twitterHelper.onActivityResult(requestCode, resultCode, data)
        }
        if (InitData.showLineLogin) {
            lineHelper.onActivityResult(requestCode, resultCode, data)
        }

        // VK
        if (InitData.showVKLogin && requestCode == 1211) {
            // Result codes other than OK and CANCELED fall to the error branch, which reads an
            // optional "error" extra and uses an empty message when it is absent.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The uid is read as a Long with -1 as default: extra 12345 gives "12345", a
                    // missing extra gives "-1", and a null data makes uid null, which toString()
                    // turns into the text "null".
                    val uid = data?.getLongExtra("uid", -1L)
                    val token = data?.getStringExtra("token")
                    Log.d("GSLoginFragment", "vk login success uid=$uid")
                    // openType "14" tags this result; username and app token are passed as empty
                    // strings.
                    loginCallback.onLoginSuccess(uid.toString(), "", token!!, "", "14")
                }
                Activity.RESULT_CANCELED -> loginCallback.onLoginCancel("14")
                else -> {
                    val error = data?.getStringExtra("error") ?: ""
                    loginCallback.onLoginError("14", error)
                }
            }
        }

        // TikTok
        if (InitData.showTiktok && requestCode == 1024) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // On success the access token goes into the accessToken slot, the code
                    // verifier into the appToken slot, and the uid is the literal text "null", all
                    // tagged openType "27".
                    val accessToken = data?.getStringExtra("Access_Token")
                    val codeVerifier = data?.getStringExtra("Code_Verifier")
                    Log.d("GSLoginFragment", "tiktok login success")
                    loginCallback.onLoginSuccess("null", "", accessToken!!, codeVerifier!!, "27")
                }
                Activity.RESULT_CANCELED -> loginCallback.onLoginCancel("27")
                else -> {
                    val error = data?.getStringExtra("error") ?: ""
                    loginCallback.onLoginError("27", error)
                }
            }
        }
    }

    // ==================== EVENT BUS ====================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginFailedEvent) {
        // Only events whose action is exactly "action.login_failed" re-enable loginButton;
        // ThreadMode.MAIN makes that view change run on the main thread.
        if ("action.login_failed" == event.action) {
            loginButton?.isClickable = true
        }
    }

    // ==================== CLICK HANDLING ====================

    override fun onClick(v: View) {
        // A true result means the box is unchecked; the toast has already been shown and the click
        // is dropped.
        if (checkAgreement()) return
        // Only guest, Facebook and Google ids are handled here; the other buttons get their own
        // lambdas in bindClickListeners, so any other id reaching this method does nothing.
        when (v.id) {
            R.id.ll_guest_login_new, R.id.ib_guest -> {
                getListener()?.onGuestLogin()
            }
            R.id.ll_fb_login_new, R.id.ll_fb_login, R.id.ib_facebook -> {
                LoginTracker.trackFacebookClick()
                facebookHelper.login(activity)
            }
            R.id.ib_google, R.id.ll_google_login -> {
                LoginTracker.trackGoogleClick()
                setLoadingMessage("")
                GoogleLoginHelper.login(requireActivity(), loginCallback)
            }
        }
    }

    private fun onVkClick(v: View) {
        if (checkAgreement()) return
        // No callback is passed; onActivityResult is the only place in this class that turns a
        // request-code 1211 result into loginCallback calls.
        VKLoginHelper.login(requireActivity())
    }

    private fun onForgotClick(v: View) {
        if (checkAgreement()) return
        getListener()?.onForgotPassword()
    }

    private fun onLoginClick(v: View) {
        if (checkAgreement()) return
        val account = loginPanel?.account
        val password = loginPanel?.password
        // Both values must be non-empty, and TextUtils.isEmpty treats null as empty; e.g. account
        // "a@b" with password "" is ignored without any message.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            // The !! operators cannot fail here because the isEmpty checks above already rejected
            // null.
            getListener()?.onAccountLogin(account!!, password!!)
        }
    }

    private fun onFacebookLoginClick(v: View) {
        if (checkAgreement()) return
        // fbLoginHelper is a separate instance from facebookHelper and is reached only through
        // naverButton.
        fbLoginHelper.login(activity)
    }

    private fun onTwitterClick(v: View) {
        if (checkAgreement()) return
        twitterHelper.login(activity)
    }

    private fun onQooClick(v: View) {
        // Runs without checkAgreement; it sets an empty loading message and hands loginCallback to
        // AccountLoginHelper.
        setLoadingMessage("")
        AccountLoginHelper.login(requireActivity(), loginCallback)
    }

    private fun onTapTapClick(v: View) {
        tapTapHelper.login(requireActivity(), loginCallback)
    }

    private fun onPlayGameClick(v: View) {
        if (checkAgreement()) return
        QooLoginHelper.login(requireActivity(), loginCallback)
    }

    private fun onTikTokClick(v: View) {
        // Runs without checkAgreement and passes no callback; onActivityResult turns request-code
        // 1024 results into loginCallback calls.
        TikTokLoginHelper.start(requireActivity())
    }

    private fun onAppleClick(v: View) {
        Log.d("GSLoginFragment", "appleLogin")
        if (checkAgreement()) return
        // activity?.let skips the login when the fragment is detached instead of throwing as
        // requireActivity() would.
        activity?.let { AppleLoginHelper.login(it, loginCallback) }
    }

    private fun onLineClick(v: View) {
        if (checkAgreement()) return
        lineHelper.login(activity)
    }

    private fun onBackClick(v: View) {
        // The Boolean returned by onBackPressed is discarded here.
        onBackPressed()
    }

    private fun onButtonTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Dims the button to 60% opacity while pressed and restores full opacity on release or
            // cancel.
            MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1.0f
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false
    }

    private fun onAgreeChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Persists every toggle, so setupAgreement restores the choice the next time the view is
        // created with the agreement section shown.
        AgreementStore.setAgreed(requireContext(), isChecked)
    }

    // ==================== VIEW MANAGEMENT ====================

    private fun bindClickListeners() {
        // These views share this fragment's onClick; the ones below get lambdas that call their
        // own handler.
        googleLoginLayout?.setOnClickListener(this)
        googleButton?.setOnClickListener(this)
        guestButton?.setOnClickListener(this)
        guestLoginLayout?.setOnClickListener(this)
        facebookButton?.setOnClickListener(this)
        fbLoginLayout?.setOnClickListener(this)
        fbLoginNewLayout?.setOnClickListener(this)
        forgotText?.setOnClickListener { v -> onForgotClick(v) }
        // Only loginButton goes through ClickListenerWrapper.
        loginButton?.setOnClickListener(ClickListenerWrapper { v -> onLoginClick(v) })
        playGameButton?.setOnClickListener { v -> onPlayGameClick(v) }
        naverButton?.setOnClickListener { v -> onFacebookLoginClick(v) }
        twitterButton?.setOnClickListener { v -> onTwitterClick(v) }
        lineButton?.setOnClickListener { v -> onLineClick(v) }
        vkButton?.setOnClickListener { v -> onVkClick(v) }
        appleButton?.setOnClickListener { v -> onAppleClick(v) }
        tapTapButton?.setOnClickListener { v -> onTapTapClick(v) }
        qooButton?.setOnClickListener { v -> onQooClick(v) }
        tikTokButton?.setOnClickListener { v -> onTikTokClick(v) }

        // Button press feedback
        val touchListener = View.OnTouchListener { v, event -> onButtonTouch(v, event) }
        // Only these icon buttons dim on touch; tikTokButton and the layouts get no press
        // feedback.
        googleButton?.setOnTouchListener(touchListener)
        guestButton?.setOnTouchListener(touchListener)
        facebookButton?.setOnTouchListener(touchListener)
        naverButton?.setOnTouchListener(touchListener)
        lineButton?.setOnTouchListener(touchListener)
        twitterButton?.setOnTouchListener(touchListener)
        vkButton?.setOnTouchListener(touchListener)
        appleButton?.setOnTouchListener(touchListener)
        playGameButton?.setOnTouchListener(touchListener)
        tapTapButton?.setOnTouchListener(touchListener)
        qooButton?.setOnTouchListener(touchListener)
    }

    private fun initViews(view: View) {
        // LoginPanel gets the activity and the inflated root; onLoginClick later reads account and
        // password from it.
        loginPanel = LoginPanel(requireActivity(), view)

        // Bind views
        logoImage = view.findViewById(R.id.iv_login_logo)
        titleText = view.findViewById<TextView>(R.id.tv_title)
        forgotText = view.findViewById<TextView>(R.id.tv_forgot)
        loginButton = view.findViewById<TextView>(R.id.btn_login)

        facebookButton = view.findViewById<ImageButton>(R.id.ib_facebook)
        naverButton = view.findViewById<ImageButton>(R.id.ib_naver)
        twitterButton = view.findViewById<ImageButton>(R.id.ib_twitter)
        lineButton = view.findViewById<ImageButton>(R.id.ib_line)
        vkButton = view.findViewById<ImageButton>(R.id.ib_vk)
        appleButton = view.findViewById<ImageButton>(R.id.ib_apple)
        playGameButton = view.findViewById<ImageButton>(R.id.ib_playgame)
        tapTapButton = view.findViewById<ImageButton>(R.id.ib_taptap)
        qooButton = view.findViewById<ImageButton>(R.id.ib_qoo)
        tikTokButton = view.findViewById<ImageButton>(R.id.ib_tiktok)
        googleButton = view.findViewById<ImageButton>(R.id.ib_google)
        guestButton = view.findViewById<ImageButton>(R.id.ib_guest)

        googleLoginLayout = view.findViewById<LinearLayout>(R.id.ll_google_login)
        fbLoginLayout = view.findViewById<LinearLayout>(R.id.ll_fb_login)
        guestLoginLayout = view.findViewById<LinearLayout>(R.id.ll_guest_login_new)
        guestAndFbLayout = view.findViewById<LinearLayout>(R.id.ll_guest_and_fb)
        fbLoginNewLayout = view.findViewById<LinearLayout>(R.id.ll_fb_login_new)
        intervalText = view.findViewById<TextView>(R.id.interval_tv)

        emailPasswordLayout = view.findViewById<LinearLayout>(R.id.email_password_layout)
        forgotRegisterLayout = view.findViewById<LinearLayout>(R.id.ll_forgot_regist)
        loginIconLayout = view.findViewById<LinearLayout>(R.id.layout_login_ib)

        clauseText = view.findViewById<TextView>(R.id.tv_clause_content)
        agreeCheckBox = view.findViewById<CheckBox>(R.id.cb_agree)
        agreementLayout = view.findViewById<LinearLayout>(R.id.ll_agreement)



        // Exit button
        view.findViewById<View?>(R.id.ib_exit)?.setOnClickListener { v -> onBackClick(v) }

        // Background — resource looked up by name
        val bgRes = resources.getIdentifier("bg_login_hw", "drawable", requireActivity().packageName)
        // getIdentifier returns 0 when no drawable with that name exists in the app package, in
        // which case the layout's own background stays.
        if (bgRes != 0) {
            view.findViewById<FrameLayout?>(R.id.frame_login)?.setBackgroundResource(bgRes)
        }

        // Email panel visibility
        // Without email login the form, the forgot/register row and the login button are hidden,
        // and bg_automatic_hw replaces bg_login_hw when that drawable exists.
        if (!InitData.showEmailLogin) {
            emailPasswordLayout?.visibility = View.GONE
            forgotRegisterLayout?.visibility = View.GONE
            loginButton?.visibility = View.GONE
            val autoBgRes = resources.getIdentifier("bg_automatic_hw", "drawable", requireActivity().packageName)
            if (autoBgRes != 0) {
                view.findViewById<FrameLayout?>(R.id.frame_login)?.setBackgroundResource(autoBgRes)
            }
        }

        // Logo/title visibility
        logoImage?.visibility = if (SdkConfig.get().showLoginLogo) View.VISIBLE else View.GONE
        // Logo and title are mutually exclusive: exactly one of them is visible.
        titleText?.visibility = if (SdkConfig.get().showLoginLogo) View.GONE else View.VISIBLE

        // Social button visibility
        googleLoginLayout?.visibility = if (InitData.showGoogleLogin) View.VISIBLE else View.GONE
        // googleLoginLayout follows showGoogleLogin here, while googleButton keeps its inflated
        // visibility unless the compact branch below shows it.
        guestButton?.visibility = if (InitData.showGuestLogin) View.VISIBLE else View.GONE
        twitterButton?.visibility = if (InitData.showTwitterLogin) View.VISIBLE else View.GONE
        facebookButton?.visibility = if (InitData.showFBLogin) View.VISIBLE else View.GONE
        naverButton?.visibility = if (InitData.showNaverLogin) View.VISIBLE else View.GONE
        lineButton?.visibility = if (InitData.showLineLogin) View.VISIBLE else View.GONE
        vkButton?.visibility = if (InitData.showVKLogin) View.VISIBLE else View.GONE
        appleButton?.visibility = if (InitData.showAppleLogin) View.VISIBLE else View.GONE
        playGameButton?.visibility = if (InitData.showPlayGameLogin) View.VISIBLE else View.GONE
        tapTapButton?.visibility = if (InitData.showTapTapLogin) View.VISIBLE else View.GONE
        qooButton?.visibility = if (InitData.showQooLogin) View.VISIBLE else View.GONE
        tikTokButton?.visibility = if (InitData.showTiktok) View.VISIBLE else View.GONE

        // updateButtonVisibility runs when privacy is unavailable, email login is off, or the
        // classic layout is configured; otherwise the compact branch may hide the header.
        if (!PrivacyHelper.isPrivacyAvailable(requireContext())
            || !InitData.showEmailLogin
            || SdkConfig.get().useClassicLayout
        ) {
            updateButtonVisibility()
        } else {
            // A null loginData falls back to an empty list, which makes the condition below false.
            val loginTypes = LoginConfigManager.loginData()?.loginTypes ?: emptyList<String>()
            val hasEmailLogin = loginTypes.contains("13")
            // Types ["1","2"] without "13" give size 2 > 1, so the header hides; ["13","1"] needs
            // size > 2 and keeps it; ["13","1","2"] hides it. In effect, two or more types besides
            // "13" trigger the compact view.
            if ((!hasEmailLogin && loginTypes.size > 1) || loginTypes.size > 2) {
                logoImage?.visibility = View.GONE
                titleText?.visibility = View.GONE
                if (InitData.showGoogleLogin) {
                    // googleButton replaces googleLoginLayout so the Google entry stays reachable
                    // as an icon.
                    googleButton?.visibility = View.VISIBLE
                    googleLoginLayout?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Updates visibility of login buttons based on configuration.
     */
    private fun updateButtonVisibility() {
        val sdkApi = SDKImpl.getInstance()

        // Large FB button replaces the FB icon when configured
        if (InitData.showFBLogin && sdkApi.getFeatureConfig().showFacebookLargeBtn()) {
            // Choosing the large FB button shows fbLoginLayout and hides the icon, and the return
            // below then skips all guest/FB row logic.
            fbLoginLayout?.visibility = View.VISIBLE
            facebookButton?.visibility = View.GONE
        }

        // Returns whenever fbLoginLayout is visible, whether set just above or already visible
        // from the layout.
        if (fbLoginLayout?.visibility == View.VISIBLE) return

        val loginTypes = LoginConfigManager.loginData().loginTypes
        val loginTypeCount = loginTypes.size
        val hasFbLogin = InitData.showFBLogin
        val hasGuestLogin = InitData.showGuestLogin
        val hasEmailLogin = loginTypes.contains("13")
        // Examples: 3 types with FB on shows the row; 4 types including "13" with guest and FB
        // both on shows it; 4 types without "13" hides it; 5 types hide it regardless.
        val shouldShowGuestAndFb = loginTypeCount <= 3 && (hasFbLogin || hasGuestLogin) ||
                (loginTypeCount == 4 && hasEmailLogin && hasGuestLogin && hasFbLogin)

        if (shouldShowGuestAndFb) {
            guestAndFbLayout?.visibility = View.VISIBLE

            // An enabled method keeps its row entry and loses its icon; a disabled one loses its
            // row entry instead.
            if (InitData.showGuestLogin) {
                guestButton?.visibility = View.GONE
            } else {
                guestLoginLayout?.visibility = View.GONE
            }

            if (InitData.showFBLogin) {
                facebookButton?.visibility = View.GONE
            } else {
                fbLoginNewLayout?.visibility = View.GONE
            }

            // Show interval between guest and FB
            val guestVisible = guestLoginLayout?.visibility == View.VISIBLE
            val fbVisible = fbLoginNewLayout?.visibility == View.VISIBLE
            // Visibility is read back from the views, so it reflects both the layout defaults and
            // the hiding just done.
            if (guestVisible && fbVisible) {
                intervalText?.visibility = View.VISIBLE
            } else {
                intervalText?.visibility = View.GONE
            }

            // If guest is hidden but FB is visible, use the single large FB button instead
            if (guestLoginLayout?.visibility == View.GONE && fbLoginNewLayout?.visibility == View.VISIBLE) {
                // Example: guest off and FB on leave guestLoginLayout GONE and fbLoginNewLayout
                // visible, so the whole row is hidden and fbLoginLayout is shown alone.
                fbLoginLayout?.visibility = View.VISIBLE
                guestAndFbLayout?.visibility = View.GONE
            }
        } else {
            guestAndFbLayout?.visibility = View.GONE
        }
    }

    /**
     * Sets up the agreement/privacy clause section.
     */
    private fun setupAgreement() {
        // Runs on every view creation, unlike trackPageOpen in onCreate.
        PageTracker.trackPage()
        val sdkApi = SDKImpl.getInstance()
        if (sdkApi.getFeatureConfig().showLoginServicesAndPrivacyPolicy()) {
            agreementLayout?.visibility = View.VISIBLE
            PrivacyHelper.setupClause(requireActivity(), clauseText)
            // Restores the stored choice; the listener is attached only after this, so restoring
            // does not write back to AgreementStore.
            agreeCheckBox?.isChecked = AgreementStore.isAgreed(requireContext())
        } else {
            agreementLayout?.visibility = View.GONE
            // With the section hidden the box is forced checked, so checkAgreement lets clicks
            // through.
            agreeCheckBox?.isChecked = true
        }
        agreeCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            onAgreeChanged(buttonView, isChecked)
        }
    }

    /**
     * Checks if the user has agreed to terms. Shows a toast if not.
     * @return true if not agreed (blocks login), false if can proceed
     */
    private fun checkAgreement(): Boolean {
        // A missing checkbox counts as agreed.
        if (agreeCheckBox != null && !agreeCheckBox!!.isChecked) {
            // The message string is loaded through the SDK's context rather than the fragment's.
            ToastHelper.show(activity, SDKImpl.getInstance().getContext().getString(R.string.sdk_agreement_content3))
            return true
        }
        return false
    }

    override fun onBackPressed(): Boolean {
        LoginTracker.trackBackClick()
        // Returns true, reporting the back press as handled after notifying the listener.
        getListener()?.onBack()
        return true
    }

    companion object
}
