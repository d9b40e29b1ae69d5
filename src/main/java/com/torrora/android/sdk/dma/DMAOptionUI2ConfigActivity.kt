package com.torrora.android.sdk.dma

import android.app.Activity
import com.torrora.android.sdk.activity.DMAOptionActivity

/** The DMA choice of the second UI (the product's consent banner): DMAOptionActivity's screen. */
class DMAOptionUI2ConfigActivity {
    companion object {
        @JvmStatic
        fun start(activity: Activity) = DMAOptionActivity.start(activity)
    }
}
