package com.sdk.core

import android.content.Context
import com.torrora.android.sdk.SDKImpl
import java.util.UUID

/** The last session token (kept on every login, cleared on logout) and this device's id. */
object LoginInfoStore {
    class LastLoginInfo(val lastAuthToken: String?)

    private fun prefs() = SDKImpl.getInstance().getContext().getSharedPreferences("sdk_login_info", Context.MODE_PRIVATE)

    fun getLastLoginInfo() = LastLoginInfo(prefs().getString("last_auth_token", null))

    fun save(token: String?) = prefs().edit().putString("last_auth_token", token).apply()

    fun clear() = prefs().edit().remove("last_auth_token").apply()

    /** The id a guest account is known by on the server. */
    fun deviceId(): String = prefs().getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs().edit().putString("device_id", it).apply() }
}
