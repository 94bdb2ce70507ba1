/*
 * Joins the subscriber API with the stored device token. verify saves the new token; a call the
 * server rejects as AUTH clears the token it used, so the device reads as signed out.
 */
package com.obdero.subscriber

class SubscriberSession(private val api: SubscriberApi, private val tokens: TokenStore) {
    fun hasToken(): Boolean = tokens.read() != null

    fun verify(account: String, surname: String, device: String, version: String): Subscriber {
        val verified = api.verify(account, surname, device, version)
        tokens.save(verified.token)
        return verified.subscriber
    }

    fun refresh(): Subscriber = authorized { api.status(it) }

    fun unlink() = authorized { token ->
        api.unlink(token)
        tokens.clearIfMatches(token)
    }

    private fun <T> authorized(call: (String) -> T): T {
        val token = tokens.read() ?: throw AppFailure(FailureKind.AUTH)
        try {
            return call(token)
        } catch (failure: AppFailure) {
            if (failure.kind == FailureKind.AUTH) tokens.clearIfMatches(token)
            throw failure
        }
    }
}
