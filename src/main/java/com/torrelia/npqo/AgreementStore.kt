/*
 * Keeps boolean choices in app-private SharedPreferences. The terms agreement lives in the file
 * SDK_AGREEMENT under the key "agreed" and reads as false until set. getBoolean and putValue work
 * on any file and key; DmaConsentManager reads its "SDK_DMA_OPTION" file through them.
 */
package com.torrelia.npqo

import android.content.Context

/** Choices kept in SharedPreferences: the terms agreement and the DMA options. */
object AgreementStore {
    private const val FILE = "SDK_AGREEMENT"
    private const val KEY_AGREED = "agreed"

    /**
     * The one-argument form always records agreement; withdrawing it needs the two-argument form
     * with false.
     */
    fun setAgreed(context: Context) = setAgreed(context, true)

    fun setAgreed(context: Context, agreed: Boolean) = putValue(context, FILE, KEY_AGREED, agreed)

    fun isAgreed(context: Context) = getBoolean(context, FILE, KEY_AGREED, false)

    fun getBoolean(context: Context, file: String, key: String, default: Boolean) =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, default)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new value.
     */
    fun putValue(context: Context, file: String, key: String, value: Boolean) =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}
