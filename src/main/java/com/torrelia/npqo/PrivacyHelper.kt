package com.torrelia.npqo

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.activity.WebActivity

object PrivacyHelper {
    /** A quoted title: 《…》, 「…」 or "…". */
    private val TITLE = Regex("[《「\"][^》」\"]*[》」\"]")

    /** Whether the server configured both the agreement and the privacy links. */
    fun isPrivacyAvailable(context: Context): Boolean =
        LoginConfigManager.getAgreement().let { it.agreement.isNotEmpty() && it.privacy.isNotEmpty() }

    /** The consent text, whose first and second quoted titles open the agreement and privacy pages. */
    fun setupClause(activity: Activity, textView: TextView?) {
        textView ?: return
        val clause = activity.getString(R.string.qg_agree_service_and_policy)
        val text = SpannableStringBuilder(clause)
        TITLE.findAll(clause).take(2).forEachIndexed { index, title ->
            text.setSpan(AgreementClickableSpan(activity, index + 1), title.range.first, title.range.last + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = text
    }
}

/** Opens the agreement (1) or privacy (2) page: the configured http link, or the bundled page. */
class AgreementClickableSpan(private val activity: Activity, private val type: Int) : ClickableSpan() {
    override fun onClick(widget: View) {
        val config = LoginConfigManager.getAgreement()
        val url = if (type == 1) config.agreement else config.privacy
        val bundled = if (type == 1) R.string.qg_agreement_1_url else R.string.qg_agreement_2_url
        WebActivity.start(activity, "", if (url.startsWith("http")) url else activity.getString(bundled))
    }
}
