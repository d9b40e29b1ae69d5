package com.torrelia.npqo

/** Event-bus message between the SDK's screens: an action name and an optional message. */
class LoginFailedEvent @JvmOverloads constructor(val action: String, val message: String? = null)

/** Same click listener under the name the login fragment uses. */
typealias ClickListenerWrapper = com.sdk.core.ClickListenerWrapper
