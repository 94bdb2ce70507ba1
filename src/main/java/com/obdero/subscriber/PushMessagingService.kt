/*
 * Receives Firebase messaging events: a new push token is handed to PushRegistration and synced
 * with the provider, and an incoming push refreshes the inbox.
 */
package com.obdero.subscriber

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushRegistration.received(token)
        PushRuntime.sync()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        InboxRuntime.syncFromPush()
    }
}
