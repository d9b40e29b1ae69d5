/*
 * Hosts a two-step email change in one container: a VerifyFragment first, then a NewEmailFragment
 * that receives the old email and code as arguments. Both fragments are created lazily and reused.
 * showStep is public, so the flow can be advanced from outside the activity. Every switch goes
 * through replaceFragment, which swaps the container content and pushes it onto the back stack
 * unless the container was empty.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.torrora.android.sdk.R
import com.torrora.android.sdk.base.BaseActivity
import com.sdk.core.NewEmailFragment
import com.sdk.core.VerifyFragment

/**
 * 邮箱绑定修改Activity
 * 用于管理邮箱绑定修改流程中的Fragment切换
 */
class EmailBindChangeActivity : BaseActivity() {

    /**
     * 当前显示的Fragment
     */
    private var currentFragment: Fragment? = null

    // 懒加载的Fragment
    private val verifyFragment by lazy { VerifyFragment() }
    /**
     * Lazy keeps one instance per step, so returning to a step reuses the same fragment object.
     */
    private val newEmailFragment by lazy { NewEmailFragment() }

    /**
     * 显示指定步骤的Fragment
     * @param step 步骤索引 (1:验证邮箱, 2:设置新邮箱)
     * @param email 原邮箱地址
     * @param code 验证码
     */
    fun showStep(step: Int, email: String?, code: String?) {
        // Step values other than 1 or 2 are ignored and leave the current fragment in place.
        when (step) {
            1 -> {
                // 验证邮箱步骤
                replaceFragment(verifyFragment)
            }
            2 -> {
                // 设置新邮箱步骤
                // Stored under the keys "email" and "code"; a null email or code is stored as
                // null.
                val args = Bundle().apply {
                    putString("email", email)
                    putString("code", code)
                }
                newEmailFragment.setArguments(args)
                replaceFragment(newEmailFragment)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_main)
        // 初始显示验证Fragment
        replaceFragment(verifyFragment)
    }

    /**
     * 替换Fragment
     * @param newFragment 要显示的Fragment
     */
    private fun replaceFragment(newFragment: Fragment) {
        Log.d(TAG, newFragment.javaClass.simpleName)
        currentFragment = newFragment

        val fragmentManager = getSupportFragmentManager()
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.qg_main_content, newFragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // Every replacement after the first is pushed onto the back stack, so Back walks through
        // earlier steps and closes the page from the first one.
        if (fragmentManager.findFragmentById(R.id.qg_main_content) != null) transaction.addToBackStack(null)
        try {
            // commitAllowingStateLoss lets the switch go ahead even after state has been saved;
            // any other exception is logged instead of thrown.
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            Log.e(TAG, "commit fragment ex " + e.message)
        }
    }

    companion object {
        private const val TAG = "QGEmailChangeBindAct"

        /**
         * 启动邮箱绑定修改Activity
         * @param activity 当前Activity
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, EmailBindChangeActivity::class.java)
            // Uses request code 508, so the caller can tell this page's result apart in
            // onActivityResult.
            activity.startActivityForResult(intent, 508)
        }
    }
}
