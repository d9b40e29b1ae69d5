/*
 * Shows the terms screen that leads into login. initViews builds the consent sentence with two
 * tappable bracketed titles, wires the cancel, confirm and title views, and shows or hides the
 * logo from SdkConfig. Confirm goes ahead only when every checkbox the layout has is checked; it
 * then records acceptance in AgreementStore, opens HWLoginActivity and closes this screen. Cancel
 * kills the whole process. The view fields are filled by initViews, which onCreate calls right
 * after setContentView.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.torrora.android.sdk.R
import com.torrora.android.sdk.base.BaseActivity
import com.torrora.android.sdk.login.HWLoginActivity
import com.torrelia.npqo.AgreementClickableSpan
import com.torrelia.npqo.AgreementStore
import com.torrelia.npqo.DialogHelper
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.PageTracker
import com.torrelia.npqo.SdkConfig

class AgreementActivity : BaseActivity() {

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, AgreementActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Null until initViews runs. It is cleared in onDestroy so that the spanned text, whose spans
     * hold this activity, is released.
     */
    private var agreementTextView: TextView? = null
    /**
     * Both checkboxes are optional in the layout, and onConfirmClick treats a null box as
     * accepted.
     */
    private var agreement1CheckBox: CheckBox? = null
    private var agreement2CheckBox: CheckBox? = null

    /**
     * A configured value is used directly only when it starts with "http", which covers https as
     * well. Any other non-null value falls back to the bundled qg_agreement_1_url, and a missing
     * config opens nothing.
     */
    private fun openAgreement(view: View) {
        val agreement = LoginConfigManager.getAgreement()?.agreement ?: return
        if (agreement.startsWith("http")) {
            WebActivity.start(this, "", agreement)
        } else {
            WebActivity.start(this, "", getString(R.string.qg_agreement_1_url))
        }
    }

    private fun showAgreeWarning() {
        DialogHelper.showDialog(this, getString(R.string.gs_common_title_notification), getString(R.string.qg_agree_warning), null)
    }

    private fun openPrivacy(view: View) {
        val privacy = LoginConfigManager.getAgreement()?.privacy ?: return
        if (privacy.startsWith("http")) {
            WebActivity.start(this, "", privacy)
        } else {
            WebActivity.start(this, "", getString(R.string.qg_agreement_2_url))
        }
    }

    /**
     * finish is called before killProcess, but the kill ends the process at once, so the app exits
     * instead of returning to an earlier screen.
     */
    private fun exitApp(view: View) {
        finish()
        Process.killProcess(Process.myPid())
    }

    /**
     * The checks run in order, and the first unchecked box shows the warning and returns.
     * Acceptance is stored only when both boxes are checked or absent.
     */
    private fun onConfirmClick(view: View) {
        if (null != agreement1CheckBox && !agreement1CheckBox!!.isChecked) {
            showAgreeWarning()
            return
        }

        if (null != agreement2CheckBox && !agreement2CheckBox!!.isChecked) {
            showAgreeWarning()
            return
        }

        AgreementStore.setAgreed(this)

        // HWLoginActivity is always started with false here. Finishing afterwards removes this
        // screen from the back stack.
        HWLoginActivity.start(this, false)
        finish()
    }

    fun initViews() {
        agreement1CheckBox = findViewById(R.id.cb_agree_1)
        agreement2CheckBox = findViewById(R.id.cb_agree_2)

        findViewById<View>(R.id.btn_cancel).setOnClickListener { exitApp(it) }

        findViewById<View>(R.id.btn_confirm).setOnClickListener { onConfirmClick(it) }

        val agreement = getString(R.string.qg_agree_service_and_policy)

        val start1 : Int
        val end1 : Int
        val start2 : Int
        val end2 : Int

        // 用户协议和隐私政策使用《》、「」或""包裹
        agreementTextView = findViewById(R.id.tv_agreement_content)
        // The first match picks the bracket style: 《 wins over 「, and plain double quotes are the
        // fallback. With quotes, each title opens and closes with the same character, so four
        // quotes are searched in sequence. In 'Agree "Terms" and "Privacy"' the quotes sit at 6,
        // 12, 18 and 26, which gives spans 6..13 and 18..27 with the quotes included.
        if (agreement.contains("《")) {
            // In this branch the opening and closing marks are searched separately, and each
            // second search starts just past the first mark of that kind.
            start1 = agreement.indexOf("《",0,false)
            end1 = agreement.indexOf("》",0,false)
            start2 = agreement.indexOf("《",start1+1,false)
            end2 = agreement.indexOf("》",end1+1,false)
        } else if (agreement.contains("「")) {
            start1 = agreement.indexOf("「",0,false)
            end1 = agreement.indexOf("」",start1+1,false)
            start2 = agreement.indexOf("「",end1+1,false)
            end2 = agreement.indexOf("」",start2+1,false)
        } else {
            start1 = agreement.indexOf("\"",0,false)
            end1 = agreement.indexOf("\"",start1+1,false)
            start2 = agreement.indexOf("\"",end1+1,false)
            end2 = agreement.indexOf("\"",start2+1,false)
        }
        val ssb = SpannableStringBuilder(agreement)
        // Only start1 is tested. end+1 makes the exclusive span end cover the closing bracket, and
        // AgreementClickableSpan gets 1 for the first title and 2 for the second.
        if(start1 != -1) {
            ssb.setSpan(
                AgreementClickableSpan(this@AgreementActivity, 1),
                start1,
                end1 + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            ssb.setSpan(
                AgreementClickableSpan(this@AgreementActivity, 2),
                start2,
                end2 + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        // LinkMovementMethod lets taps reach the clickable spans, and the transparent highlight
        // hides the pressed colour on the tapped text.
        agreementTextView?.movementMethod = LinkMovementMethod.getInstance()
        agreementTextView?.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
        agreementTextView?.text = ssb

        val logoIcon = findViewById<ImageView>(R.id.img_logo)
        if (SdkConfig.getInstance().isShowLogoIcon) {
            logoIcon?.visibility = View.VISIBLE
        } else {
            logoIcon?.visibility = View.GONE
        }


        // These optional views open the same two pages as the spans in the content text.
        findViewById<View>(R.id.tv_agreement_1)?.setOnClickListener { openAgreement(it) }

        findViewById<View>(R.id.tv_agreement_2)?.setOnClickListener { openPrivacy(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_agreement)

        initViews()
        PageTracker.track()
    }

    override fun onDestroy() {
        super.onDestroy()
        agreementTextView?.text = null
    }
}
