package com.torrora.android.sdk.model

/** A login result for the game: stateCode 1 success, 2 cancelled, 3 failed (with msg). */
class QGUserHolder {
    var stateCode = 0
    var msg: String? = null
}
