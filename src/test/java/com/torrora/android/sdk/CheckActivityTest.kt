/*
 * Checks the update prompt that initSdk opens when the config's version block announces a new
 * version. An optional update shows both version labels and closes on "later"; a forced one
 * ignores back, and "later" kills the process.
 */
package com.torrora.android.sdk

import android.os.Process
import android.widget.TextView
import com.torrora.android.sdk.activity.CheckActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

class CheckActivityTest : SdkTest() {

    private fun prompt(version: String, forced: Boolean): CheckActivity {
        // String.replace swaps only the exact version text; if CONFIG does not contain it, the
        // config is left unchanged.
        initSdk(CONFIG.replace("\"versionName\":\"1.0.0\",\"isForceUpdate\":false", "\"versionName\":\"$version\",\"isForceUpdate\":$forced"))
        val intent = shadowOf(gameActivity).nextStartedActivity
        assertEquals(CheckActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CheckActivity::class.java, intent).setup().get()
    }

    @Test
    fun updatePrompt() {
        val optional = prompt("2.1", false)
        assertEquals("New version: 2.1", optional.findViewById<TextView>(R.id.tv_new).text.toString())
        assertEquals("Current version: 1.0.0", optional.findViewById<TextView>(R.id.tv_cur).text.toString())
        click(optional, R.id.btn_later)
        assertTrue(optional.isFinishing)

        val forced = prompt("1.2.0", true)
        forced.onBackPressed()
        assertFalse(forced.isFinishing)
        click(forced, R.id.btn_later)
        // Robolectric's ShadowProcess records the kill rather than ending the test run.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
