/*
 * Small stateless helpers. They read the app's version name and a boolean meta-data flag from
 * PackageManager, hash text to MD5 hex, report the default locale's language tag and test a
 * country code against the DMA country set.
 */
package com.torrelia.npqo

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import java.util.Locale

object VersionHelper {
    /** EU and EEA countries, where the DMA choices apply. */
    private val EU_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"
    )

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Kotlin's toByteArray uses UTF-8. "%02x" prints each signed byte unsigned, so -1 becomes
     * "ff", and the result is always 32 lowercase hex characters.
     */
    fun getMD5Str(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Gives a BCP 47 tag such as "en-US" or "zh-Hant-TW".
     */
    fun getLocalLanguage(): String = Locale.getDefault().toLanguageTag()

    /**
     * Uppercasing with Locale.ROOT keeps the comparison independent of the device language: "de"
     * matches "DE", and null is never a match.
     */
    fun isEuCountry(countryCode: String?) = countryCode != null && countryCode.uppercase(Locale.ROOT) in EU_COUNTRIES

    /** A boolean <meta-data> of the app, off when absent. */
    fun isFeatureEnabled(context: Context, name: String): Boolean =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean(name) ?: false
}
