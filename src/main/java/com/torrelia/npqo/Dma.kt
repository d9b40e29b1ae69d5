package com.torrelia.npqo

import android.content.Context
import android.util.Log
import com.sdk.core.ApiClient

/**
 * Keeps the DMA consent and hands the stored choice on. The ad and analytics SDKs that would take
 * it can't be had here: handing on is a log line.
 */
class DmaConsentManager private constructor() {
    private var adPersonalization: Boolean? = null
    private var dataUsage: Boolean? = null

    fun setConsent(hasConsentForAdsPersonalization: Boolean, hasConsentForDataUsage: Boolean) {
        adPersonalization = hasConsentForAdsPersonalization
        dataUsage = hasConsentForDataUsage
    }

    fun applyConsent(context: Context) {
        val ad = adPersonalization ?: AgreementStore.getBoolean(context, "SDK_DMA_OPTION", "ad_personalization", true)
        val data = dataUsage ?: AgreementStore.getBoolean(context, "SDK_DMA_OPTION", "user_data", true)
        Log.i("GSDmaConsent", "consent ad_personalization=$ad user_data=$data")
    }

    companion object {
        private val instance = DmaConsentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Sends the DMA choice to the account server. */
class DmaConsentReporter private constructor() {

    fun reportConsent(context: Context, hasConsentForAdsPersonalization: Boolean, hasConsentForDataUsage: Boolean) {
        ApiClient.post("/consent", mapOf("ad" to hasConsentForAdsPersonalization, "data" to hasConsentForDataUsage),
            { Log.w("GSDmaConsent", "consent not reported: ${it.message}") }) {}
    }

    companion object {
        private val instance = DmaConsentReporter()

        @JvmStatic
        fun getInstance() = instance
    }
}
