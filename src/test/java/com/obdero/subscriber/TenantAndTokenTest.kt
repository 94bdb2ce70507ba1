/*
 * Tests TenantDirectory lookups against the stub server, and KeystoreTokenStore's save, read and
 * clear-only-if-matching, each test starting from stubs().
 */
package com.obdero.subscriber

import org.robolectric.RuntimeEnvironment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TenantAndTokenTest {
    @Before fun setUp() = stubs()

    @Test fun directoryResolvesOnlyKnownActiveTenants() {
        val client = HttpClients.create()
        assertEquals(TenantConfig("exampleprovider", "Example Provider", "https://accounts.provider.example/"), TenantDirectory.resolve(client, "exampleprovider"))
        // A one-letter code fails with IllegalArgumentException, while unknown and closed tenants
        // fail with IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { TenantDirectory.resolve(client, "a") }
        assertThrows(IllegalStateException::class.java) { TenantDirectory.resolve(client, "nosuchprovider") }
        assertThrows(IllegalStateException::class.java) { TenantDirectory.resolve(client, "closedprovider") }
        // This interceptor keeps every response body but relabels it text/html, so the lookup must
        // fail on the content type alone.
        val html = client.newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request()).let { it.newBuilder().body(it.body!!.string().toResponseBody("text/html".toMediaType())).build() }
        }.build()
        assertThrows(IllegalStateException::class.java) { TenantDirectory.resolve(html, "exampleprovider") }
    }

    @Test fun keystoreTokenStoreSavesReadsAndClearsOnlyItsToken() {
        val store = KeystoreTokenStore(RuntimeEnvironment.getApplication())
        assertNull(store.read())
        store.save("b".repeat(64))
        // A second store instance reads the same token, so the token outlives the instance that
        // saved it.
        assertEquals("b".repeat(64), KeystoreTokenStore(RuntimeEnvironment.getApplication()).read())
        // Clearing with a different token is refused and keeps the stored one. SubscriberSession
        // relies on this when an AUTH failure clears only the token that call used.
        assertFalse(store.clearIfMatches("c".repeat(64)))
        assertEquals("b".repeat(64), store.read())
        assertTrue(store.clearIfMatches("b".repeat(64)))
        assertNull(store.read())
        // save rejects text that does not have a token's form by throwing AppFailure.
        assertThrows(AppFailure::class.java) { store.save("not a token") }
    }
}
