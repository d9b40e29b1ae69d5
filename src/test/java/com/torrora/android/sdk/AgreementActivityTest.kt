/*
 * Checks the terms screen: its text holds exactly two clickable agreement spans, and confirming
 * needs both boxes. With one checked, a dialog shows, nothing starts and agreement is not stored;
 * with both, agreement is stored, HWLoginActivity starts and the terms screen finishes.
 */
package com.torrora.android.sdk

import android.text.Spanned
import android.widget.CheckBox
import android.widget.TextView
import com.torrelia.npqo.AgreementClickableSpan
import com.torrelia.npqo.AgreementStore
import com.torrora.android.sdk.activity.AgreementActivity
import com.torrora.android.sdk.login.HWLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class AgreementActivityTest : SdkTest() {

    @Test
    fun termsScreen() {
        val screen = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        val text = screen.findViewById<TextView>(R.id.tv_agreement_content).text as Spanned
        // Each span's covered text is read back, so the titles are compared as shown, quotes
        // included.
        val titles = text.getSpans(0, text.length, AgreementClickableSpan::class.java)
            .map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
        assertEquals(listOf("\"Terms of Service\"", "\"Privacy Policy\""), titles)

        screen.findViewById<CheckBox>(R.id.cb_agree_1).isChecked = true
        click(screen, R.id.btn_confirm)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // nextStarted() being null shows the single-box confirm launched nothing.
        assertNull(nextStarted())
        assertFalse(AgreementStore.isAgreed(screen))

        screen.findViewById<CheckBox>(R.id.cb_agree_2).isChecked = true
        click(screen, R.id.btn_confirm)
        assertTrue(AgreementStore.isAgreed(screen))
        assertEquals(HWLoginActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
