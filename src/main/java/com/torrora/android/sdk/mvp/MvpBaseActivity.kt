package com.torrora.android.sdk.mvp

import android.os.Bundle
import com.torrora.android.sdk.base.BaseActivity

/** A screen with a presenter, made in onCreate before the subclass's own onCreate body runs. */
abstract class MvpBaseActivity<P : Any> : BaseActivity() {

    lateinit var presenter: P

    protected abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        presenter = createPresenter()
        super.onCreate(savedInstanceState)
    }
}
