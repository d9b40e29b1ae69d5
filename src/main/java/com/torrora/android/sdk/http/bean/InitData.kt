/*
 * Answers, for each login entry, whether its type string appears in the current config's
 * loginTypes; each getter reads the config again on every access, so a newly loaded config changes
 * the answers at once.
 */
package com.torrora.android.sdk.http.bean

import com.torrelia.npqo.LoginConfigManager

/** Which logins the server's config offers, by their type numbers. */
class InitData {
    companion object {
        const val TYPE_GUEST = "1"
        const val TYPE_QOO = "22"

        /**
         * A whole-element match: "1" does not match "13" or "31".
         */
        private fun offers(type: String) = LoginConfigManager.loginData().loginTypes.contains(type)

        val showEmailLogin get() = offers("13")
        val showGuestLogin get() = offers(TYPE_GUEST)
        val showFBLogin get() = offers("6")
        val showGoogleLogin get() = offers("8")
        val showNaverLogin get() = offers("9")
        val showTwitterLogin get() = offers("10")
        val showLineLogin get() = offers("11")
        val showVKLogin get() = offers("14")
        val showAppleLogin get() = offers("16")
        val showPlayGameLogin get() = offers("17")
        val showTapTapLogin get() = offers("21")
        val showQooLogin get() = offers(TYPE_QOO)
        val showTiktok get() = offers("27")
        val showKaKaoLogin get() = offers("31")
        val showTelegramLogin get() = offers("32")
        val showEpicLogin get() = offers("33")
    }
}
