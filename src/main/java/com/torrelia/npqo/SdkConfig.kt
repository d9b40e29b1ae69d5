/*
 * Holds the game's settings in one shared instance, which get() and getInstance() both return. The
 * four functions only read their matching vars. Any change must come before the code that reads
 * them.
 */
package com.torrelia.npqo

/** The game's settings for the SDK: plain values with defaults, set by the game before init. */
class SdkConfig {
    var showLoginLogo = true
    var useClassicLayout = false
    var isShowLogoIcon = true
    var useSwitchAccount = false
    var hideLogout = false
    var showUid = true
    var dmaEnabled = false
    var dmaUi2Enabled = false
    var hideTrashAccount = false
    var disableUnbind = false
    var isNoLoginView = false
    var autoLoginDisabled = false
    var trashAccountDisabled = false
    var facebookLargeBtn = false
    var loginServicesAndPrivacyPolicy = true

    fun noAutoLogin() = autoLoginDisabled

    fun disableTrashAccount() = trashAccountDisabled

    fun showFacebookLargeBtn() = facebookLargeBtn

    fun showLoginServicesAndPrivacyPolicy() = loginServicesAndPrivacyPolicy

    /**
     * There is a single instance for the whole process, and the constructor stays public.
     */
    companion object {
        private val instance = SdkConfig()

        @JvmStatic
        fun get() = instance

        @JvmStatic
        fun getInstance() = instance
    }
}
