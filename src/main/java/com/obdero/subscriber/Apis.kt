/*
 * The provider calls the app makes: account linking and status, and the inbox.
 */
package com.obdero.subscriber

interface SubscriberApi {
    fun verify(account: String, surname: String, device: String, version: String): Verified
    fun status(token: String): Subscriber
    fun unlink(token: String)
}

interface InboxApi {
    fun inbox(token: String, before: String?): InboxPage
    fun dismiss(token: String, id: String)
}
