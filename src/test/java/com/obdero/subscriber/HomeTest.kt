/*
 * Robolectric tests of the linked home screen. Each test starts from stubs() and reaches home
 * through launch().link() with the default account 100200 / Rivera. They cover the status colour,
 * one status request per refresh, the logo fetch, returning to verification when the server
 * rejects the token, the portal's browser intent, and unlink requiring confirmation in its dialog.
 */
package com.obdero.subscriber

import android.content.DialogInterface
import android.content.Intent
import androidx.core.view.isVisible
import com.obdero.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before fun setUp() = stubs()

    private fun MainActivity.dotColor() = view<android.widget.TextView>(R.id.statusDot).currentTextColor

    @Test fun statusColourRefreshAndLogo() {
        val activity = launch().link()
        assertEquals(activity.getColor(R.color.active), activity.dotColor())
        // The count is taken before the tap, so the check holds however many status calls launch
        // and link already made; the tap must add exactly one.
        val statusCalls = StubServer.requests.count { it.endsWith("status.php") }
        activity.tap(R.id.refreshButton)
        assertEquals(statusCalls + 1, StubServer.requests.count { it.endsWith("status.php") })
        // The logo loads off the main thread, so settle(80) allows 80 rounds of idle plus a 25 ms
        // sleep, about two seconds, before the request log is checked.
        settle(80)
        assertTrue(StubServer.requests.contains("GET /uploads/logo.webp"))

        // Relinking as 100300 / Okafor gives a SUSPENDED account, which must switch the dot to the
        // warning colour.
        activity.unlink().link("100300", "Okafor")
        assertEquals("SUSPENDED", activity.text(R.id.internetStatus))
        assertEquals(activity.getColor(R.color.warning), activity.dotColor())
    }

    @Test fun expiredSessionReturnsToVerification() {
        val activity = launch().link()
        StubServer.start() // the server forgets every device token
        activity.tap(R.id.refreshButton)
        assertTrue(activity.view<android.view.View>(R.id.verificationPanel).isVisible)
        assertEquals(activity.getString(R.string.auth_expired), activity.text(R.id.message))
        // The AUTH reply must also have cleared the stored device token, checked through a fresh
        // store instance.
        assertNull(KeystoreTokenStore(activity).read())
    }

    @Test fun portalOpensOnlySafeUrlsInABrowser() {
        val activity = launch().link()
        activity.tap(R.id.portalButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.provider.example/account", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With activity checking on and no browser installed, the second tap cannot resolve its
        // intent and must show browser_unavailable instead.
        shadowOf(activity.application).checkActivities(true)
        activity.tap(R.id.portalButton)
        assertEquals(activity.getString(R.string.browser_unavailable), activity.text(R.id.message))

        // Only https portal URLs are turned into an intent; plain http throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { MainActivity.portalIntent("http://portal.provider.example/") }
        activity.unlink().link("100300", "Okafor")
        // The 100300 account must leave the portal button disabled and show the portal note in its
        // place.
        assertFalse(activity.view<android.view.View>(R.id.portalButton).isEnabled)
        assertTrue(activity.view<android.view.View>(R.id.portalNote).isVisible)
    }

    @Test fun unlinkAsksFirst() {
        val activity = launch().link()
        activity.tap(R.id.unlinkButton)
        // Cancelling the confirmation must keep both the home panel and the stored token; unlink()
        // below confirms with the positive button.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.view<android.view.View>(R.id.homePanel).isVisible)
        assertTrue(KeystoreTokenStore(activity).read() != null)

        activity.unlink()
        assertTrue(activity.view<android.view.View>(R.id.verificationPanel).isVisible)
        assertNull(KeystoreTokenStore(activity).read())
        assertTrue(StubServer.requests.contains("POST /api/subscriber-app/unlink.php"))
    }
}
