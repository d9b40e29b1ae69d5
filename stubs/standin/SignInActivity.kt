// STAND-IN for the third-party sign-in SDKs and their apps (Facebook, Google, Twitter, Line, VK,
// Naver, Apple, Play Games, TapTap, Qoo, TikTok), which can't be had here. One screen for all:
// extras "type" and "account" (the account the user picks) or "error"; neither means the user
// cancelled. It answers as an activity result, to a waiting callback, or (TikTok) by an intent
// back to the calling activity.
package standin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.zip.CRC32

class SignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getStringExtra("type") ?: ""
        val account = intent.getStringExtra("account")
        val error = intent.getStringExtra("error")
        val data = Intent().putExtra("type", type)
        val resultCode = when {
            account != null -> {
                data.putExtra("uid", uid(type, account)).putExtra("name", account)
                    .putExtra("token", "tk_${type}_$account").putExtra("secret", "sc_${type}_$account")
                RESULT_OK
            }
            error != null -> {
                data.putExtra("error", error)
                RESULT_FIRST_USER
            }
            else -> RESULT_CANCELED
        }
        val redirect = intent.getStringExtra("redirect")
        val callback = waiting.remove(intent.getIntExtra("callback", -1))
        when {
            redirect != null -> startActivity(
                Intent(Intent.ACTION_VIEW).setClassName(this, redirect).putExtras(data).putExtra("state", intent.getStringExtra("state"))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            callback != null -> callback(resultCode, data)
            else -> setResult(resultCode, data)
        }
        finish()
    }

    companion object {
        private val waiting = HashMap<Int, (Int, Intent) -> Unit>()
        private var nextCallback = 0

        fun intent(activity: Activity, type: String): Intent =
            Intent(activity, SignInActivity::class.java).putExtra("type", type)

        /** Sign-in whose answer comes back to the caller's onActivityResult. */
        fun startForResult(activity: Activity, type: String, requestCode: Int) =
            activity.startActivityForResult(intent(activity, type), requestCode)

        /** Sign-in whose answer goes to the callback (resultCode, data). */
        fun start(activity: Activity, type: String, callback: (Int, Intent) -> Unit) {
            val id = nextCallback++
            waiting[id] = callback
            activity.startActivity(intent(activity, type).putExtra("callback", id))
        }

        /** The provider's user id: the same for the same account. */
        fun uid(type: String, account: String): Long = CRC32().apply { update("$type:$account".toByteArray()) }.value
    }
}
