/*
 * Parses server JSON into read-only objects while constructing them: the SDK config with its
 * product switches and optional version prompt, a logged-in user with provider bindings, and the
 * account-center wallet figures. Absent keys take org.json's opt defaults, an empty string or
 * false.
 */
package com.torrora.android.sdk.http.bean

import com.torrora.android.sdk.innerbean.BindInfo
import org.json.JSONObject

/** The server's config for the SDK. */
class LoginConfig(json: JSONObject) {
    /**
     * A missing "loginTypes" array gives an empty list; types!! runs only when the length is above
     * zero, so it never meets null.
     */
    val loginTypes: List<String> = json.optJSONArray("loginTypes").let { types ->
        List(types?.length() ?: 0) { types!!.getString(it) }
    }
    val countryCode: String = json.optString("countryCode")
    val showDiscount = json.optBoolean("showDiscount")
    /**
     * A missing productConfig becomes an empty object, so every switch in it reads false.
     */
    val productConfig = ProductConfig(json.optJSONObject("productConfig") ?: JSONObject())
    val version = json.optJSONObject("version")?.let { VersionInfo(it) }
    /** The agreement and privacy links; empty: the bundled page. */
    val agreement: String = json.optString("agreement")
    val privacy: String = json.optString("privacy")
}

class ProductConfig(json: JSONObject) {
    val initCZurl = json.optBoolean("initCZurl")
    val useServiceCenter = json.optBoolean("useServiceCenter")
    val comoBanner = json.optBoolean("comoBanner")
    val czPtb = json.optBoolean("czPtb")
    val closeBdMailVerify = json.optBoolean("closeBdMailVerify")
}

class VersionInfo(json: JSONObject) {
    val versionName: String = json.optString("versionName")
    val isForceUpdate = json.optBoolean("isForceUpdate")
}

/** A logged-in user: its session token and the login it used. */
class AuthInfo(json: JSONObject) {
    val uid: String = json.optString("uid")
    val username: String? = json.optString("username")
    val token: String = json.optString("token")
    val openType: String? = json.optString("openType")
    /**
     * With "binds" missing, BindInfo still holds every known type, each unbound.
     */
    val bindInfo: BindInfo? = BindInfo(json.optJSONObject("binds"))

    fun isGuest() = openType == InitData.TYPE_GUEST
}

class UserCenterData(json: JSONObject) {
    val showWallet = json.optBoolean("showWallet")
    val currency: String = json.optString("currency")
    val amountBalance: String = json.optString("amountBalance")
}
