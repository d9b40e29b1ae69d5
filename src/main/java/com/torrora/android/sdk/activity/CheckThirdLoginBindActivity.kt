/*
 * Runs a third-party sign-in only to learn which account it returns, showing nothing but a loading
 * indicator. The "type" extra picks the provider: "6" uses a FacebookLoginManager instance, "8"
 * uses GoogleLoginHelper, and any other value finishes at once. Both report to one lazily created
 * BindResultCallback, which closes this activity and notifies the check listener.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.torrora.android.sdk.base.BaseActivity
import com.torrelia.npqo.FacebookLoginManager
import com.torrelia.npqo.GoogleLoginHelper

/**
 * 查询第三方登录账号绑定情况
 */
class CheckThirdLoginBindActivity : BaseActivity() {

    private val thirdLoginHelper = FacebookLoginManager()
    private val bindCallback: BindResultCallback by lazy {
        BindResultCallback(this)
    }

    companion object {
        fun start(activity: Activity, type: String) {
            val intent = Intent(activity, CheckThirdLoginBindActivity::class.java)
            intent.putExtra("type", type)
            activity.startActivity(intent)
        }

    }

    /**
     * Results go to both helpers without filtering by request code. The loading indicator is
     * hidden first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        dismissLoading()
        thirdLoginHelper.onActivityResult(requestCode, resultCode, data)
        GoogleLoginHelper.onActivityResult(this,requestCode,resultCode,data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading("")
        when(intent.getStringExtra("type")){
            "6"->{
                thirdLoginHelper.setCallback(bindCallback)
                thirdLoginHelper.login(this)
            }
            "8"-> GoogleLoginHelper.login(this, bindCallback)
            else->{
                finish()
            }
        }
    }
}
