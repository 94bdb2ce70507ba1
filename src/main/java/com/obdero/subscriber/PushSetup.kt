/*
 * Turns on Firebase auto-init, loads the current token into PushRegistration, and reports through
 * result whether a usable registration now exists. Any failure reports false.
 */
package com.obdero.subscriber

import com.google.firebase.messaging.FirebaseMessaging

object PushSetup {
    fun enable(result: (Boolean) -> Unit) {
        try {
            val messaging = FirebaseMessaging.getInstance()
            messaging.isAutoInitEnabled = true
            messaging.token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    PushRegistration.received(task.result)
                    result(PushRegistration.ready())
                } else result(false)
            }
        } catch (_: Exception) { result(false) }
    }
    fun resumeIfEnabled(result: (Boolean) -> Unit) {
        try {
            // Asks for the token again only if auto-init is already on. Otherwise result is not
            // called.
            if (FirebaseMessaging.getInstance().isAutoInitEnabled) enable(result)
        } catch (_: Exception) { result(false) }
    }
}
