/*
 * Keeps a process-wide registry of view providers keyed by name. An SDK screen calls requestWindow
 * with a container, and the provider for that key builds a view that is added to it.
 */
package com.sdk.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/** Lets the game put its own view into a named container of an SDK screen. */
class CustomViewManager private constructor() {

    fun interface ViewProvider {
        fun createView(activity: Activity, extra: Any?): View?
    }

    private val providers = HashMap<String, ViewProvider>()

    fun register(key: String, provider: ViewProvider) {
        // Registering the same key again replaces the earlier provider.
        providers[key] = provider
    }

    fun requestWindow(key: String, activity: Activity, container: ViewGroup?, extra: Any?) {
        // With no provider, or a provider returning null, the container is left untouched; a null
        // container also gets nothing, although the view is still built.
        val view = providers[key]?.createView(activity, extra) ?: return
        container?.addView(view)
    }

    companion object {
        private val instance = CustomViewManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
