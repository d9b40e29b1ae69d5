/*
 * Shows the signed-in user's account center: profile line, wallet balance, role id, optional uid,
 * side menu and one row per third-party login with a bind, unbind or change action. onCreate stops
 * early when LoginConfigManager.authInfo is null, and otherwise calls initViews, setupSideMenu and
 * refreshLoginOptions in that order, because the later two use the view fields that initViews
 * fills. The displayed state is read from the LoginConfigManager, InitData and SdkConfig
 * singletons and redrawn on demand. Results of bind flows come back through onActivityResult or
 * main-thread event-bus events, and both paths end in refreshLoginOptions.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.activity.DMAOptionUserCenterActivity
import com.torrora.android.sdk.activity.WebActivity
import com.torrora.android.sdk.dma.DMAOptionUI2ConfigActivity
import com.torrora.android.sdk.http.bean.InitData
import com.torrora.android.sdk.innerbean.ThirdInfo
import com.torrora.android.sdk.innerbean.toMap
import com.torrora.android.sdk.mvp.MvpBaseActivity
import com.torrora.android.sdk.switchaccount.SwitchAccountActivity
import com.sdk.core.BindResultHandler
import com.sdk.core.CustomViewManager
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.LoginFailedEvent
import com.torrelia.npqo.LoginTracker
import com.sdk.core.LogoutDialog
import com.torrelia.npqo.SdkConfig
import com.sdk.core.ServerConfig
import com.sdk.core.ThirdBindHelper
import com.torrelia.npqo.ThirdLoginCheckHolder
import com.sdk.core.UserCenterPresenter
import com.torrelia.npqo.VersionHelper
import org.json.JSONObject

/**
 * Also acts as the presenter's ViewCallback; the presenter comes from createPresenter and is asked
 * for fresh data on every onResume.
 */
class UserCenterActivity : MvpBaseActivity<UserCenterPresenter>(),
    UserCenterPresenter.ViewCallback {

    /**
     * Every view field is nullable and assigned by findViewById in initViews, so a layout without
     * a given id leaves the field null and each later use through ?. does nothing.
     */
    private var sideUserLayout: LinearLayout? = null
    private var sideGameLayout: LinearLayout? = null
    private var sideRedeemLayout: LinearLayout? = null
    private var sideGiftLayout: LinearLayout? = null
    private var nickNameText: TextView? = null
    private var bindStatusText: TextView? = null
    private var walletBalanceText: TextView? = null
    private var accountCenterView: LinearLayout? = null
    private var userHeadView: ImageView? = null
    private var roleIdLayout: LinearLayout? = null
    private var roleIdText: TextView? = null
    private var copyText: TextView? = null

    private var logoutText: TextView? = null
    private var trashLayout: LinearLayout? = null

    private var googleLayout: LinearLayout? = null
    private var taptapLayout: LinearLayout? = null
    private var facebookLayout: LinearLayout? = null
    private var appleLayout: LinearLayout? = null
    private var naverLayout: LinearLayout? = null
    private var playLayout: LinearLayout? = null
    private var vkLayout: LinearLayout? = null
    private var lineLayout: LinearLayout? = null
    private var epicLayout: LinearLayout? = null

    private var twitterLayout: LinearLayout? = null
    private var sideLayout: LinearLayout? = null

    private var customServiceLayout: LinearLayout? = null

    private var emailLayout: LinearLayout? = null

    private var userIdText: TextView? = null


    /**
     * Copies SDKImpl.roleId to the primary clip as plain text; this listener is attached only when
     * roleId was non-empty during initViews.
     */
    private fun copyRoleId(view: View) {
        Log.d(TAG, "copy btn")
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", SDKImpl.roleId))
        showToast(getString(R.string.hw_accountCenter_copy_success))
    }

    /**
     * The URL is rebuilt on each click, so it always carries the current productCode and uid.
     */
    private fun openRedeemCode(view: View) {
        Log.d(TAG, "redeem final url")

        WebActivity.startWeb(this, getString(R.string.redeem_code), buildRedeemUrl())
    }

    /**
     * Opens SDKImpl.customLink with an empty title; setupSideMenu hides the entry that leads here
     * when that link is empty.
     */
    private fun openCustomLink(view: View) {
        WebActivity.startWeb(this, "", SDKImpl.customLink)
    }


    private fun openDmaUserCenter(view: View) {
        DMAOptionUserCenterActivity.show(this)
    }

    private fun openDmaConfig(view: View) {
        DMAOptionUI2ConfigActivity.start(this)
    }

    private fun openEmailChange(view: View) {
        EmailBindChangeActivity.start(this)
    }

    /**
     * Wired to the bound email row itself, while openChangePwd below serves the separate
     * change-password row; both open the same screen.
     */
    private fun openChangePwdFromBind(view: View) {
        ChangePwdActivity.start(this)
    }

    private fun openChangePwd(view: View) {
        ChangePwdActivity.start(this)
    }

    /**
     * Fills the parts of the header that come from loaded data and is called both from
     * refreshLoginOptions and after the presenter finishes loading.
     */
    private fun refreshUserInfo() {
        val userCenterData = LoginConfigManager.userCenterData

        userCenterData?.let {
            Log.d(TAG, "showWallet ${it.showWallet}")
            // The wallet line is only ever made visible here, never hidden, so once shown it
            // stays. The text is the label, currency and balance joined with no separator:
            // currency "USD" and balance 12 give the label followed by "USD12".
            if (it.showWallet) {
                walletBalanceText?.text = getString(R.string.hw_accountCenter_account_balance) + it.currency + it.amountBalance
                walletBalanceText?.visibility = View.VISIBLE
            }
        }

        // The username is a fallback only; a nickname already on screen is never overwritten.
        if (nickNameText?.text?.toString()?.isBlank() == true) {
            LoginConfigManager.authInfo?.let {
                it.username?.let { nickname ->
                    nickNameText?.text = nickname
                }
            }
        }
    }

    /**
     * Builds the redeem page URL from two parts: data is the JSON object {productCode, uid}
     * encoded as Base64, and sign is the MD5 of the text "productCode=<code>&uid=<uid>&" followed
     * by a constant suffix.
     */
    private fun buildRedeemUrl(): String {
        Log.d(TAG, "start load RedeemCode.")
        val jsonObject = JSONObject()
        try {
            jsonObject.put("productCode", LoginConfigManager.productCode)
            jsonObject.put(
                "uid",
                LoginConfigManager.authInfo?.uid
            )
        } catch (e: Exception) {

        }
        // Keys are appended in a fixed order, productCode then uid, so the signed text is the same
        // for the same pair: productCode P1 and uid 42 sign "productCode=P1&uid=42&" plus the
        // suffix.
        val signText =
            StringBuilder("productCode=").append(LoginConfigManager.productCode)
                .append("&uid=")
                .append(LoginConfigManager.authInfo?.uid)
        signText.append("&").append("SIGN_KEY_PLACEHOLDER")
        val sign = VersionHelper.getMD5Str(signText.toString())
        // NO_WRAP keeps the Base64 text on a single line, so no line breaks end up inside the data
        // query parameter.
        val base64Data =
            Base64.encodeToString(jsonObject.toString().toByteArray(), Base64.NO_WRAP)

        return "${ServerConfig.baseUrl}/secent/uorderCent" +
                "?clientLang=${VersionHelper.getLocalLanguage()}&data=${base64Data}&sign=${sign}"
    }

    /**
     * Configures the side menu once from onCreate; the state set here is not recomputed by
     * refreshLoginOptions.
     */
    private fun setupSideMenu() {
        if (sideGameLayout != null) {
            // Hands sideGameLayout to CustomViewManager under the key "user_center_custom_btn1";
            // skipped when the layout has no such view.
            CustomViewManager.getInstance()
                .requestWindow("user_center_custom_btn1", this, sideGameLayout, null)
        }
        // Discount Code
        sideRedeemLayout?.visibility =
            if (LoginConfigManager.loginConfig?.showDiscount == true) View.VISIBLE else View.GONE
        sideRedeemLayout?.setOnClickListener(::openRedeemCode)

        // My Gift
        val loginConfig = if (TextUtils.isEmpty(SDKImpl.customLink)) {
            null
        } else {
            LoginConfigManager.loginConfig
        }
        // The gift entry is hidden when there is no link, no config or product config, or
        // initCZurl is false; otherwise its visibility is left as the layout declares it.
        if (TextUtils.isEmpty(SDKImpl.customLink)
            || loginConfig == null
            || loginConfig.productConfig == null
            || loginConfig.productConfig?.initCZurl == false
            ) {
            sideGiftLayout?.visibility = View.GONE
        }
        sideUserLayout?.visibility = View.GONE
        sideGiftLayout?.setOnClickListener(::openCustomLink)

        // Unlike the checks above, this reads loginConfig and productConfig directly and shows the
        // customer service entry only when useServiceCenter is true.
        customServiceLayout?.visibility = if (LoginConfigManager.loginConfig.productConfig.useServiceCenter) View.VISIBLE else View.GONE
        customServiceLayout?.setOnClickListener(::onCustomerServiceClick)
    }

    /**
     * A null ThirdInfo counts as unbound, so ThirdBindHelper receives false and the row acts as a
     * bind action; loginWay is the openType string of the row.
     */
    private fun onThirdBindClick(info: ThirdInfo?, loginWay: String, view: View) {
        ThirdBindHelper.onBindClick(this, info?.isBind() == true, loginWay)
    }

    private fun openTrashAccount(view: View) {
        SDKImpl.getInstance().showTrashAccount(this)
    }

    private fun onCustomerServiceClick(view: View) {
        ThirdLoginCheckHolder.customerServiceListener.onCustomerServiceClicked()
    }

    /**
     * Does nothing when no one is signed in. In switch-account mode it records the switch and
     * opens SwitchAccountActivity. Otherwise it hides the account panel while the logout dialog is
     * up, and DialogCallback shows the panel again on cancel or logout.
     */
    private fun onLogoutClick(view: View) {
        LoginConfigManager.authInfo?.let {
            if (SdkConfig.getInstance().useSwitchAccount) {
                LoginTracker.onSwitchAccount()
                SwitchAccountActivity.start(this)
            } else {
                val logoutDialog = LogoutDialog(this, true, DialogCallback(this))
                accountCenterView?.visibility = View.GONE
                logoutDialog.showDialog()
            }
        }
    }

    /**
     * Goes through onBackPressed so the user-center exit listener is notified, which a plain
     * finish would skip.
     */
    private fun onFinishClick(view: View) {
        onBackPressed()
    }

    /**
     * Binds all view fields and sets up everything that does not depend on bind state; runs once,
     * from onCreate.
     */
    private fun initViews() {
        userHeadView = findViewById(R.id.account_center_user_head)
        accountCenterView = findViewById(R.id.account_center)


        logoutText = findViewById(R.id.tv_logoutAccount)
        trashLayout = findViewById(R.id.ll_trash)

        roleIdText = findViewById(R.id.tv_accountCenter_role_id)
        copyText = findViewById(R.id.tv_accountCenter_copy)
        roleIdLayout = findViewById(R.id.accountCenter_role_id)

        googleLayout = findViewById(R.id.accountCenter_google)
        taptapLayout = findViewById(R.id.accountCenter_taptap)
        naverLayout = findViewById(R.id.accountCenter_naver)
        facebookLayout = findViewById(R.id.accountCenter_facebook)
        appleLayout = findViewById(R.id.accountCenter_apple)
        epicLayout = findViewById(R.id.accountCenter_epic)

        emailLayout = findViewById(R.id.accountCenter_email)

        twitterLayout = findViewById(R.id.accountCenter_twitter)
        lineLayout = findViewById(R.id.accountCenter_line)
        vkLayout = findViewById(R.id.accountCenter_vk)
        playLayout = findViewById(R.id.accountCenter_play)
        sideLayout = findViewById(R.id.ll_account_side)
        sideUserLayout = findViewById(R.id.ll_account_side_user)
        sideGameLayout = findViewById(R.id.ll_account_side_game)
        sideGiftLayout = findViewById(R.id.ll_account_side_gift)
        sideRedeemLayout = findViewById(R.id.ll_account_side_redeem)
        customServiceLayout = findViewById(R.id.ll_custom_service)

        bindStatusText = findViewById(R.id.tv_bindStatus)
        nickNameText = findViewById(R.id.tv_nick_name)
        walletBalanceText = findViewById(R.id.tv_wallet_balance)

        // uid
        userIdText = findViewById(R.id.tv_userId)


        // hideLogout and useSwitchAccount are checked independently, so the label may be changed
        // on a logout entry that is hidden anyway.
        if (SdkConfig.getInstance().hideLogout) {
            logoutText?.visibility = View.GONE
        }

        if (SdkConfig.getInstance().useSwitchAccount) {
            logoutText?.text = getString(R.string.gs_switch_account_title_and_btn)
        }

        findViewById<View>(R.id.fl_finish)?.setOnClickListener(::onFinishClick)
        // 角色ID
        if (!TextUtils.isEmpty(SDKImpl.roleId)) {
            roleIdLayout?.visibility = View.VISIBLE
            roleIdText?.text = SDKImpl.roleId
            copyText?.setOnClickListener(::copyRoleId)
        }

        // A null uid shows as "uid: " with nothing after it.
        if (SdkConfig.getInstance().showUid) {
            userIdText?.run {
                visibility = View.VISIBLE
                text =
                    StringBuilder("uid: ")
                        .append(LoginConfigManager.authInfo?.uid ?: "").toString()
            }
        }

        logoutText?.setOnClickListener(::onLogoutClick)
        // DMA
        val dmaLayout = findViewById<ViewGroup>(R.id.ll_dma)
        // Both DMA branches require an EU country code, and the first one wins: with dmaEnabled
        // the entry opens the DMA user-center screen. Only when that is off, dmaUi2Enabled
        // together with the product's comoBanner flag opens the config screen instead. Otherwise
        // the entry is hidden.
        if (SdkConfig.getInstance().dmaEnabled && VersionHelper.isEuCountry(
                LoginConfigManager.loginConfig.countryCode
            )
        ) {
            dmaLayout?.visibility = View.VISIBLE
            dmaLayout?.setOnClickListener(::openDmaUserCenter)
        } else if (SdkConfig.getInstance().dmaUi2Enabled && LoginConfigManager.loginConfig.productConfig.comoBanner
            && VersionHelper.isEuCountry(LoginConfigManager.loginConfig.countryCode)
        ) {
            dmaLayout?.visibility = View.VISIBLE
            dmaLayout?.setOnClickListener(::openDmaConfig)
        } else {
            dmaLayout?.visibility = View.GONE
        }

        val czPtb = LoginConfigManager.loginConfig.productConfig.czPtb
        // Both the server flag czPtb and the local "czPtb" feature switch must be on for the entry
        // to show.
        if (czPtb && VersionHelper.isFeatureEnabled(this, "czPtb")) {
            findViewById<View>(R.id.accountCenter_czptb)?.run {
                visibility = View.VISIBLE

                setOnClickListener(::openCzPtbWeb)
            }
        } else {
            findViewById<View>(R.id.accountCenter_czptb)?.run {
                visibility = View.GONE
            }
        }
    }

    /**
     * Builds the page URL with String.format, inserting each value as it is; a null value is
     * formatted by %s as the text "null".
     */
    private fun openCzPtbWeb(view: View) {
        val productCode = LoginConfigManager.productCode
        val authToken = LoginConfigManager.authToken
        val clientLang = VersionHelper.getLocalLanguage()
        val channelCode = LoginConfigManager.channelCode

        val czUrl = String.format("%s/secent/czPtb?productCode=%s&authToken=%s&clientLang=%s&channelCode=%s", ServerConfig.baseUrl, productCode, authToken, clientLang, channelCode)
        WebActivity.startWeb(this, "", czUrl)
    }

    /**
     * Redraws every part that depends on login options or bind state; called from onCreate, after
     * the userinfo_update event and after most activity results, so it has to be safe to call
     * repeatedly.
     */
    private fun refreshLoginOptions() {
        refreshUserInfo()

        // Each login row's visibility follows its own InitData flag, so a row can be bound yet
        // hidden, or shown yet unbound.
        emailLayout?.visibility =
            if (InitData.showEmailLogin) View.VISIBLE else View.GONE

        googleLayout?.visibility =
            if (InitData.showGoogleLogin) View.VISIBLE else View.GONE

        facebookLayout?.visibility =
            if (InitData.showFBLogin) View.VISIBLE else View.GONE

        twitterLayout?.visibility =
            if (InitData.showTwitterLogin) View.VISIBLE else View.GONE

        lineLayout?.visibility =
            if (InitData.showLineLogin) View.VISIBLE else View.GONE

        appleLayout?.visibility =
            if (InitData.showAppleLogin) View.VISIBLE else View.GONE

        epicLayout?.visibility =
            if (InitData.showEpicLogin) View.VISIBLE else View.GONE

        findViewById<View>(R.id.accountCenter_tiktok)?.visibility =
            if (InitData.showTiktok) View.VISIBLE else View.GONE

        findViewById<View>(R.id.accountCenter_kakao)?.visibility =
            if (InitData.showKaKaoLogin) View.VISIBLE else View.GONE

        findViewById<View>(R.id.accountCenter_telegram)?.visibility =
            if (InitData.showTelegramLogin) View.VISIBLE else View.GONE

        naverLayout?.visibility =
            if (InitData.showNaverLogin) View.VISIBLE else View.GONE

        vkLayout?.visibility =
            if (InitData.showVKLogin) View.VISIBLE else View.GONE

        playLayout?.visibility =
            if (InitData.showPlayGameLogin) View.VISIBLE else View.GONE

        taptapLayout?.visibility =
            if (InitData.showTapTapLogin) View.VISIBLE else View.GONE



        // The avatar is chosen from the openType of the current sign-in: "8" selects the Google
        // icon and "6" the Facebook icon. A null openType becomes the string "null" and, like any
        // unlisted value, falls to the default head.
        when (LoginConfigManager.authInfo?.openType.toString()) {
            "8" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_google)
            }

            "6" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_facebook)
            }

            "11" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_line)
            }

            "9" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_naver)
            }

            "21" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_taptap)
            }

            "10" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_twitter)
            }

            "16" -> {
                userHeadView?.setImageResource(R.drawable.hw_icon_1_apple)
            }

            else -> {
                userHeadView?.setImageResource(R.drawable.account_center_head_default)
            }
        }

        trashLayout?.setOnClickListener(::openTrashAccount)
        // Either the SDK config or SdkConfig can hide the trash-account entry; the listener is set
        // first, so the entry still works when visible.
        if (SDKImpl.getInstance().getConfig().disableTrashAccount() || SdkConfig.getInstance().hideTrashAccount) {
            trashLayout?.visibility = View.GONE
        } else {
            trashLayout?.visibility = View.VISIBLE
        }

        val authInfo = LoginConfigManager.authInfo
        // Guests get the red tip; other users get the bound status text and no tip. The status
        // text is not reset for a guest.
        if (authInfo?.isGuest() == true) {
            findViewById<View>(R.id.iv_red_tips)?.visibility = View.VISIBLE
        } else {
            bindStatusText?.text = getString(R.string.hw_accountCenter_status_isBinding)
            findViewById<View>(R.id.iv_red_tips)?.visibility = View.GONE
        }

        // Starts true and turns false only when some unbound entry has a bid listed in
        // loginConfig.loginTypes. For example, with loginTypes holding "8" and "6", Google bound
        // and Facebook not, the reward label shows. An empty or null bindInfo leaves it hidden.
        var bindInfoFinished = true

        authInfo?.let {
            it.bindInfo?.toMap()?.forEach { (_, value) ->

                // 检查当前绑定方式是否在配置的登录方式中
                if (value != null && LoginConfigManager.loginConfig.loginTypes.contains(value.bid.toString())) {
                    Log.d(TAG, "bindInfo ${value.bid},isBind ${value.isBind()}")
                    if (!value.isBind()) {
                        bindInfoFinished = false
                    }
                }
            }
        }

        if (bindInfoFinished) {
            findViewById<View>(R.id.tv_bind_reward)?.visibility = View.GONE
        } else {
            findViewById<View>(R.id.tv_bind_reward)?.visibility = View.VISIBLE
        }



        // Each call pairs a display name with the openType string that ThirdBindHelper receives
        // for that provider; email uses "13", which setupThirdPartyItem also checks against bid.
        val bindInfo = LoginConfigManager.authInfo?.bindInfo
        setupThirdPartyItem(
            getString(R.string.hw_accountCenter_email),
            "13",
            bindInfo?.bindEmail,
            findViewById(R.id.tv_email),
            findViewById(R.id.tv_email_bind)
        )

        setupThirdPartyItem(
            "Google",
            "8",
            bindInfo?.bindGoogle,
            findViewById(R.id.tv_googleplus),
            findViewById(R.id.tv_googleplus_bind)
        )

        setupThirdPartyItem(
            "Facebook",
            "6",
            bindInfo?.bindFB,
            findViewById(R.id.tv_facebook),
            findViewById(R.id.tv_facebook_bind)
        )

        setupThirdPartyItem(
            "Apple",
            "16",
            bindInfo?.signApple,
            findViewById(R.id.tv_apple),
            findViewById(R.id.tv_apple_bind)
        )

        setupThirdPartyItem(
            "Naver",
            "9",
            bindInfo?.bindNaver,
            findViewById(R.id.tv_naver),
            findViewById(R.id.tv_naver_bind)
        )

        setupThirdPartyItem(
            "Twitter",
            "10",
            bindInfo?.bindTwitter,
            findViewById(R.id.tv_twitter),
            findViewById(R.id.tv_twitter_bind)
        )

        setupThirdPartyItem(
            "Line",
            "11",
            bindInfo?.bindLine,
            findViewById(R.id.tv_line),
            findViewById(R.id.tv_line_bind)
        )

        setupThirdPartyItem(
            "VK",
            "14",
            bindInfo?.bindVK,
            findViewById(R.id.tv_vk),
            findViewById(R.id.tv_vk_bind)
        )

        setupThirdPartyItem(
            "Play Game",
            "17",
            bindInfo?.bindPlay,
            findViewById(R.id.tv_play),
            findViewById(R.id.tv_play_bind)
        )

        setupThirdPartyItem(
            "TapTap",
            "21",
            bindInfo?.bdTapTap,
            findViewById(R.id.tv_taptap),
            findViewById(R.id.tv_taptap_bind)
        )

        setupThirdPartyItem(
            "TikTok",
            "27",
            bindInfo?.bdTiktok,
            findViewById(R.id.tv_tiktok),
            findViewById(R.id.tv_tiktok_bind)
        )

        setupThirdPartyItem("KaKao",
            "31",
            bindInfo?.bdKakao,
            findViewById(R.id.tv_kakao),
            findViewById(R.id.tv_kakao_bind)
        )

        setupThirdPartyItem("Telegram",
            "32",
            bindInfo?.bdTelegram,
            findViewById(R.id.tv_telegram),
            findViewById(R.id.tv_telegram_bind)
        )

        setupThirdPartyItem("Epic",
            "33",
            bindInfo?.bdEpic,
            findViewById(R.id.tv_epic),
            findViewById(R.id.tv_epic_bind)
        )

        // Runs at the end of every refresh, after all rows are wired.
        BindResultHandler.attach(this)
    }

    /**
     * Sets one provider row in two passes: first the default bind or unbind label and click
     * action, then overrides for a bound email row or for disableUnbind. The second pass must stay
     * after the first, or the defaults would replace it.
     */
    private fun setupThirdPartyItem(
        thirdName: String,
        openType: String,
        thirdBindInfo: ThirdInfo?,
        infoTv: TextView?,
        bindTv: TextView?
    ) {
        infoTv?.text = thirdName
        if (thirdBindInfo?.isBind() == true) {
            // A blank account name leaves just the provider name. A 20-character name shows its
            // first 15 characters plus "...", 18 characters in all.
            if (thirdBindInfo.otherAccountName.isNotBlank()) {
                var otherAccountName = thirdBindInfo.otherAccountName
                // long account names are shortened to 15 characters
                if (otherAccountName.length > 15) {
                    otherAccountName = otherAccountName.substring(0, 15) + "..."
                }
                infoTv?.text = "$thirdName ( $otherAccountName )"
            }
            bindTv?.text = getString(R.string.hw_accountCenter_unbind)
        } else {
            bindTv?.text = getString(R.string.hw_accountCenter_bind)
        }
        bindTv?.setOnClickListener { onThirdBindClick(thirdBindInfo, openType, it) }

        if (thirdBindInfo?.isBind() == true) {
            // a bound email account offers password change instead of unbinding
            if (thirdBindInfo.bid.toString() == "13") {
                bindTv?.setText(R.string.hw_accountCenter_changePassword)
                bindTv?.setOnClickListener(::openChangePwdFromBind)
                // With the ChangeBindEmail feature, the row opens the email change screen instead,
                // and password change moves to its own row shown here.
                if (VersionHelper.isFeatureEnabled(this, "ChangeBindEmail")) {
                    bindTv?.setText(R.string.qg_accountCenter_to_change)
                    bindTv?.setOnClickListener(::openEmailChange)
                    findViewById<View>(R.id.ll_change_pwd)?.visibility = View.VISIBLE
                    findViewById<View>(R.id.tv_change_pwd)?.setOnClickListener(::openChangePwd)
                }
            } else if (SdkConfig.getInstance().disableUnbind) {
                // When unbinding is disabled, a bound row shows the bound label and loses its
                // click action, so tapping it does nothing.
                bindTv?.setText(R.string.hw_accountCenter_bind_ed)
                bindTv?.setOnClickListener(null)
            }
        }
    }

    override fun onUserCenterDataFailed(message: String) {

    }

    /**
     * Only the data-driven header parts are redrawn here, not the login rows.
     */
    override fun onUserCenterDataLoaded() {
        refreshUserInfo()
    }

    override fun createPresenter(): UserCenterPresenter {
        return UserCenterPresenter(this)
    }

    /**
     * Refreshes the float view after every finish, including the early finish in onCreate when no
     * one is signed in.
     */
    override fun finish() {
        super.finish()
        SDKImpl.getInstance().refreshFloatView(this)
    }

    /**
     * Posted on the event bus to close this screen; handled by onCloseEvent.
     */
    class CloseEvent

    /**
     * Both outcomes show the account panel again, undoing the hide done in onLogoutClick. Logout
     * is run against SDKImpl's current activity rather than the stored one.
     */
    class DialogCallback(private val activity: UserCenterActivity) : LogoutDialog.Callback {
        override fun onCancel() {
            activity.accountCenterView?.visibility = View.VISIBLE
        }

        override fun onLogout() {
            activity.accountCenterView?.visibility = View.VISIBLE
            SDKImpl.getInstance().logout(SDKImpl.getInstance().getCurrentActivity())
        }

    }

    /**
     * Receives LoginFailedEvent on the main thread, acts on two action strings and ignores any
     * other. Both handled actions first clear the loading shown in onActivityResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdateEvent(event: LoginFailedEvent) {
        if (event.action == "action.userinfo_update") {
            dismissLoading()
            refreshLoginOptions()
        } else if (event.action == "action.show_alert") {
            dismissLoading()
            // The alert can't be dismissed by touching outside it; OK closes it with no further
            // action.
            val mdDialog = AlertDialog.Builder(this)
            mdDialog.setTitle(R.string.gs_common_title_notification)
            mdDialog.setMessage(event.message)
            mdDialog.setPositiveButton(R.string.gs_common_btn_ok, null)
            val dialog: Dialog = mdDialog.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * The layout is set before the sign-in check, and without a signed-in user the screen shows a
     * toast and closes before any view is wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hw_activity_accountcenter)

        if (LoginConfigManager.authInfo == null) {
            Log.d(TAG, "authToken is null")
            showToast(R.string.gs_common_msg_please_login)
            finish()
            return
        }

        initViews()
        setupSideMenu()
        refreshLoginOptions()
    }

    override fun overridePendingTransition(enterAnim: Int, exitAnim: Int) {
        super.overridePendingTransition(enterAnim, exitAnim)
    }

    /**
     * Shows the panel again, which onPause and the logout dialog hide. It also reloads data on
     * every resume, which ends in onUserCenterDataLoaded.
     */
    override fun onResume() {
        super.onResume()
        accountCenterView?.visibility = View.VISIBLE
        presenter.loadUserCenterData()
    }

    override fun onPause() {
        super.onPause()
        accountCenterView?.visibility = View.GONE
    }

    /**
     * The exit listener is notified after super, so it also fires when this path closes the
     * screen. A direct finish, such as from CloseEvent, does not notify it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ThirdLoginCheckHolder.userCenterListener.onexitUserCenter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult $requestCode")
        super.onActivityResult(requestCode, resultCode, data)

        // For request code 506, only a RESULT_OK result with data is passed on: loading is shown
        // and BindResultHandler takes over, and the loading is cleared later by an event. For 507,
        // the game is told that user data changed, then the screen is redrawn. Any other code just
        // redraws.
        when(requestCode) {
            BindResultHandler.REQUEST_BIND -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        showLoading("")
                        BindResultHandler.onActivityResult(this, requestCode, resultCode, data)
                    } else {
                        Log.e(TAG, "onActivityResult data is null")
                    }
                }
            }
            507 -> {
                SDKImpl.getInstance().notifyUserDataChanged(LoginConfigManager.gameUserData)
                refreshLoginOptions()
            }
            else -> {
                refreshLoginOptions()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseEvent(event: CloseEvent) {
        finish()
    }

    companion object {
        private const val TAG = "GSUserCenterAct"

        /**
         * Launches the account center from the given activity and then refreshes that activity's
         * float view.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, UserCenterActivity::class.java)
            activity.startActivity(intent)
            SDKImpl.getInstance().refreshFloatView(activity)
        }
    }
}
