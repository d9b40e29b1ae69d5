/*
 * Posts an empty request to /account/trash through ApiClient and forwards the result to
 * ViewCallback on the main thread, passing the server's code and message on failure.
 */
package com.gamesdk.internal

import com.sdk.core.ApiClient

/** Deletes the logged-in account on the server. */
class TrashAccountPresenter(private val view: ViewCallback) {

    interface ViewCallback {
        fun onTrashSuccess()
        fun onError(code: Int, msg: String)
    }

    fun trashAccount() = ApiClient.post("/account/trash", emptyMap(), { view.onError(it.code, it.message) }) { view.onTrashSuccess() }
}
