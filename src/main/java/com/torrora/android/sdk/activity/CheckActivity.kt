/*
 * Shows an update prompt that compares the newest configured version with the installed one, with
 * each version number coloured orange. Update opens the store listing for the host package. Later
 * and Back follow the isForceUpdate flag in LoginConfigManager's version data: for a forced
 * update, Back is ignored and Later kills the process; otherwise both just close the screen. Each
 * handler reads the version data fresh instead of keeping it in a field.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.base.BaseActivity
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.VersionHelper

/**
 * 更新提示页面
 */
class CheckActivity : BaseActivity() {

    companion object {

        @JvmStatic
        fun start(activity: Activity) {
            val intent = Intent(activity, CheckActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private fun onUpdateClick(view: View) {
        try {
            val uri = Uri.parse("market://details?id=" + SDKImpl.getInstance().getContext().packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.android.vending")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViews() {
        val updateInfo = LoginConfigManager.getConfigData().version

        // Without version data, the new-version line keeps its layout text. The colour span runs
        // from the version name's index in the built string to the end. For the label "New" and
        // name "2.1", the string "New 2.1" is coloured from 4 to 7.
        if (updateInfo != null) {
            val newStr = resources.getString(R.string.hw_update_new_version) + " " + updateInfo.versionName
            val newSpan = SpannableStringBuilder(newStr)
            newSpan.setSpan(ForegroundColorSpan(resources.getColor(R.color.qg_txt_orange)),
                newStr.indexOf(updateInfo.versionName, 0, false), newStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.tv_new)?.text = newSpan
        }


        val curVersion = VersionHelper.getVersionName(this)
        val curStr = resources.getString(R.string.hw_update_current_version) + " " + curVersion
        val curSpan = SpannableStringBuilder(curStr)
        curSpan.setSpan(ForegroundColorSpan(resources.getColor(R.color.qg_txt_orange)),
            curStr.indexOf(curVersion, 0, false), curStr.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_cur)?.text = curSpan

        findViewById<View>(R.id.btn_later)?.setOnClickListener { onLaterClick(it) }

        findViewById<View>(R.id.btn_ok)?.setOnClickListener { onUpdateClick(it) }
    }

    override fun onBackPressed() {
        val updateInfo = LoginConfigManager.getConfigData().version
        if (updateInfo != null) {
            // 强更时不退出
            if (updateInfo.isForceUpdate) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_dialog_version_tips)

        initViews()
    }

    private fun onLaterClick(view: View) {
        val updateInfo = LoginConfigManager.getConfigData().version
        if (updateInfo != null) {
            // 强更时点击稍后退出
            if (updateInfo.isForceUpdate) {
                Process.killProcess(Process.myPid())
                return
            }
        }
        finish()
    }
}
