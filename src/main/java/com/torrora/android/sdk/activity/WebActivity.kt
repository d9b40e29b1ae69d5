/*
 * Shows one page in a WebView that fills the screen, with the title and URL read from the intent
 * extras "title" and "url"; an absent extra becomes an empty string. start and startWeb launch it
 * the same way.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torrora.android.sdk.base.BaseActivity

/** A web page (agreement, privacy, redeem code, gifts, top-up). */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: ""
        val webView = WebView(this)
        // A plain WebViewClient keeps followed links inside this WebView rather than handing them
        // to a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, title: String?, url: String?) {
            activity.startActivity(Intent(activity, WebActivity::class.java).putExtra("title", title).putExtra("url", url))
        }

        @JvmStatic
        fun startWeb(activity: Activity, title: String?, url: String?) = start(activity, title, url)
    }
}
