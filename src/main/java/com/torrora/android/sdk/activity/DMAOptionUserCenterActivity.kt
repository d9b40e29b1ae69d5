package com.torrora.android.sdk.activity

import android.app.Activity

/** The DMA choice opened from the account center: DMAOptionActivity's screen. */
class DMAOptionUserCenterActivity {
    companion object {
        @JvmStatic
        fun show(activity: Activity) = DMAOptionActivity.start(activity)
    }
}
