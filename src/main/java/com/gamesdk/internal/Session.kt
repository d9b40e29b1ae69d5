package com.gamesdk.internal

import com.sdk.core.LoginInfoStore
import com.torrelia.npqo.BaseLoginFragment
import com.torrelia.npqo.LoginConfigManager
import com.torrelia.npqo.LoginFragment

object UserSessionHelper {
    /** Keeps the session of the user a switch made current. */
    fun onUserSwitched() = LoginInfoStore.save(LoginConfigManager.authToken)
}

object LoginFragmentFactory {
    fun createLoginFragment(): BaseLoginFragment = LoginFragment()
}
