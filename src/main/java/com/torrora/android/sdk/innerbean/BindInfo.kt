/*
 * Builds one ThirdInfo per fixed type key from the server's "binds" object, bound or not,
 * reachable by named getters or as a map.
 */
package com.torrora.android.sdk.innerbean

import org.json.JSONObject

/** The user's provider logins, one entry per type the SDK knows, bound or not. */
class BindInfo(binds: JSONObject?) {
    /**
     * A listed key absent from binds still gets an entry with isBind false, so the named getters
     * return non-null; keys outside the list are ignored.
     */
    internal val byType: Map<String, ThirdInfo?> =
        listOf("13", "8", "6", "16", "9", "10", "11", "14", "17", "21", "27", "31", "32", "33")
            .associateWith { ThirdInfo(it.toInt(), binds?.optJSONObject(it)) }

    val bindEmail get() = byType["13"]
    val bindGoogle get() = byType["8"]
    val bindFB get() = byType["6"]
    val signApple get() = byType["16"]
    val bindNaver get() = byType["9"]
    val bindTwitter get() = byType["10"]
    val bindLine get() = byType["11"]
    val bindVK get() = byType["14"]
    val bindPlay get() = byType["17"]
    val bdTapTap get() = byType["21"]
    val bdTiktok get() = byType["27"]
    val bdKakao get() = byType["31"]
    val bdTelegram get() = byType["32"]
    val bdEpic get() = byType["33"]
}

fun BindInfo.toMap(): Map<String, ThirdInfo?> = byType
