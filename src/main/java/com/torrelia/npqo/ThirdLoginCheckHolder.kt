/*
 * Keeps the listeners the game hands in, in one process-wide object. The check and bind-failed
 * listeners are private and nullable behind a getter and setter. The customer-service and
 * user-center listeners start as no-op lambdas, so they can be called without a null check. The
 * switch listener stays null until set.
 */
package com.torrelia.npqo

import com.torrora.android.sdk.http.bean.AuthInfo

/** Listeners the game hands in. */
object ThirdLoginCheckHolder {

    /** The result of CheckThirdLoginBindActivity. */
    interface CheckListener {
        fun onSameAccount()
        fun onAnotherAccount()
        fun onCancel()
        fun onError(msg: String)
    }

    /**
     * Declared as a fun interface, so the game can pass a lambda.
     */
    fun interface BindFailedListener {
        fun onFailed(code: Int, msg: String)
    }

    interface SwitchListener {
        fun onSwitchSuccess(userData: AuthInfo?)
        fun onSwitchCancelled()
    }

    fun interface CustomerServiceListener {
        fun onCustomerServiceClicked()
    }

    fun interface UserCenterListener {
        fun onexitUserCenter()
    }

    private var checkListener: CheckListener? = null
    private var bindFailedListener: BindFailedListener? = null
    var switchListener: SwitchListener? = null
    var customerServiceListener = CustomerServiceListener {}
    var userCenterListener = UserCenterListener {}

    fun getListener() = checkListener

    fun setListener(listener: CheckListener?) {
        checkListener = listener
    }

    fun getBindFailedListener() = bindFailedListener

    fun setBindFailedListener(listener: BindFailedListener?) {
        bindFailedListener = listener
    }
}
