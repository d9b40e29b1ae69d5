package com.torrelia.npqo

import com.gamesdk.internal.BaseFragment

/** A login fragment that reports to its LoginListener. */
open class BaseLoginFragment : BaseFragment() {

    private var loginListener: LoginListener? = null

    fun setLoginListener(listener: LoginListener) {
        loginListener = listener
    }

    fun getListener(): LoginListener? = loginListener
}
