/*
 * Lets the user choose two consent options, ad personalization and user data use, and stores them.
 * The checkboxes start from the values saved in AgreementStore under SDK_DMA_OPTION, which default
 * to true the first time. Continue saves the checked states and Back saves both as false, and
 * either way saveConsent also marks the page as shown. onDestroy then applies the stored consent
 * through DmaConsentManager with the SDK context, so it runs whenever the screen is destroyed.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.base.BaseActivity
import com.torrelia.npqo.AgreementStore
import com.torrelia.npqo.DmaConsentManager
import com.torrelia.npqo.DmaConsentReporter
import com.torrelia.npqo.DmaPageTracker

class DMAOptionActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            val intent = Intent(activity, DMAOptionActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private var adPersonalizationBox: CheckBox? = null
    private var userDataBox: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hw_activity_dma_option)
        initViews()
    }

    /**
     * Backing out counts as declining both options rather than keeping the previous choice.
     */
    override fun onBackPressed() {
        saveConsent(false, false)
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        DmaConsentManager.getInstance().applyConsent(SDKImpl.getInstance().getContext())
        DmaPageTracker.track(this)
    }

    private fun initViews() {
        adPersonalizationBox = findViewById(R.id.cb_option_ad)
        userDataBox = findViewById(R.id.cb_option_user_data)

        adPersonalizationBox?.isChecked = AgreementStore.getBoolean(this, "SDK_DMA_OPTION", "ad_personalization", true)
        userDataBox?.isChecked = AgreementStore.getBoolean(this, "SDK_DMA_OPTION", "user_data", true)

        findViewById<View>(R.id.btn_continue)?.setOnClickListener { onContinueClick(it) }
    }

    private fun onContinueClick(view: View) {
        // A missing checkbox counts as declined.
        val adPersonalization = adPersonalizationBox?.isChecked ?: false
        val userData = userDataBox?.isChecked ?: false
        saveConsent(adPersonalization, userData)
        finish()
    }

    /**
     * Consent is set in DmaConsentManager and reported before the three values are persisted.
     * had_show is written as true on every save, whatever the choice.
     */
    private fun saveConsent(hasConsentForAdsPersonalization: Boolean, hasConsentForDataUsage: Boolean) {
        DmaConsentManager.getInstance().setConsent(hasConsentForAdsPersonalization, hasConsentForDataUsage)
        DmaConsentReporter.getInstance().reportConsent(this, hasConsentForAdsPersonalization, hasConsentForDataUsage)
        AgreementStore.putValue(this, "SDK_DMA_OPTION", "ad_personalization", hasConsentForAdsPersonalization)
        AgreementStore.putValue(this, "SDK_DMA_OPTION", "user_data", hasConsentForDataUsage)
        AgreementStore.putValue(this, "SDK_DMA_OPTION", "had_show", true)
    }
}
