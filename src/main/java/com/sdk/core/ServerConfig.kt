package com.sdk.core

/** The account server's address, set by the game (or the example) before SDKImpl.init. */
object ServerConfig {
    @JvmStatic
    var baseUrl = ""
}
