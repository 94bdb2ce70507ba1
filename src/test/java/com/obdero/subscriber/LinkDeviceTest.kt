/*
 * Robolectric tests of linking a device. A correct account and surname open home with the
 * provider's details and store a valid token. Blank input is refused without any request. A wrong
 * surname, an already-linked account and repeated failures each show their own message, and none
 * of them stores a token.
 */
package com.obdero.subscriber

import androidx.core.view.isVisible
import com.obdero.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkDeviceTest {
    @Before fun setUp() = stubs()

    @Test fun linksAccountAndShowsHome() {
        val activity = launch().link()
        assertTrue(activity.view<android.view.View>(R.id.homePanel).isVisible)
        assertEquals("Hello, Ana Rivera", activity.text(R.id.greeting))
        assertEquals("Account: 100200", activity.text(R.id.account))
        assertEquals("Example Provider", activity.text(R.id.company))
        assertEquals("ACTIVE", activity.text(R.id.internetStatus))
        assertTrue(KeystoreTokenStore(activity).read()!!.let(::validToken))
    }

    @Test fun blankInputFailsWithoutRequest() {
        val activity = launch().link(surname = "  ")
        assertEquals(activity.getString(R.string.verification_failed), activity.text(R.id.message))
        // A surname of only spaces counts as blank: the message must appear with no verify.php
        // request logged.
        assertFalse(StubServer.requests.any { it.endsWith("verify.php") })
    }

    @Test fun rejectedLinksShowTheirMessage() {
        val activity = launch().link(surname = "Smith")
        assertEquals(activity.getString(R.string.verification_failed), activity.text(R.id.message))
        assertTrue(activity.view<android.view.View>(R.id.verificationPanel).isVisible)
        activity.link("100400", "Lindqvist")
        assertEquals(activity.getString(R.string.account_already_linked), activity.text(R.id.message))
        // Five more wrong surnames, on top of the two attempts above, must end in the server's
        // rate-limit reply and its own message.
        repeat(5) { activity.link(surname = "Smith") }
        assertEquals(activity.getString(R.string.rate_limit), activity.text(R.id.message))
        assertEquals(null, KeystoreTokenStore(activity).read())
    }
}
