/*
 * Robolectric tests of the inbox against the stub server. Account 100200 has five items fetched
 * over two pages, and account 100300 has none. The tests check that the heading, the rows and the
 * badge stay in step. They also check that a row expands and its link opens a browser, that
 * dismissal works through the accessibility action, and that a dismissal made offline is kept and
 * sent on the next sync.
 */
package com.obdero.subscriber

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.obdero.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    @Before fun setUp() = stubs()

    private fun MainActivity.rows() = view<LinearLayout>(R.id.inboxRows)

    /**
     * Dismisses through the row's ACTION_DISMISS accessibility action, then settles so the
     * background call and the redraw have finished.
     */
    private fun MainActivity.dismissRow(index: Int) {
        rows().getChildAt(index).performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_DISMISS, null)
        settle()
    }

    /**
     * Returns the number on the only posted notification, or null when there is none. Because of
     * singleOrNull, a second notification also gives null and fails the checks.
     */
    private fun MainActivity.badge() =
        shadowOf(getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()?.number

    @Test fun readsBothPagesExpandsOpensLinksAndDismisses() {
        val activity = launch()
        // The grant comes before link so the first sync can post the count notification; on
        // Android 13 and up, updateCount would otherwise cancel it and badge() would be null.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.link()
        assertEquals("Inbox (5)", activity.text(R.id.inboxHeading))
        assertEquals(5, activity.rows().childCount)
        // Two notifications.php requests are expected: the first page and one further page.
        assertEquals(2, StubServer.requests.count { it.endsWith("notifications.php") })
        assertEquals(5, activity.badge())

        val first = activity.rows().getChildAt(0) as LinearLayout
        val body = first.getChildAt(1) as TextView
        // Collapsed bodies are limited to two lines; clicking the row lifts the limit to
        // Int.MAX_VALUE.
        assertEquals(2, body.maxLines)
        first.performClick()
        assertEquals(Int.MAX_VALUE, body.maxLines)

        (body.text as Spanned).getSpans(0, body.text.length, ClickableSpan::class.java).single().onClick(body)
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://status.provider.example/maintenance", opened.dataString)

        activity.dismissRow(0)
        // Dismissing row 0 removes item 105 on the server, leaving 104 down to 101. The heading,
        // the rows and the badge must all drop from 5 to 4.
        assertEquals(listOf("104", "103", "102", "101"), StubServer.inboxIds("100200"))
        assertEquals("Inbox (4)", activity.text(R.id.inboxHeading))
        assertEquals(4, activity.rows().childCount)
        assertEquals(4, activity.badge())
    }

    @Test fun offlineDismissIsKeptAndSentLater() {
        val activity = launch().link()
        // An InboxApi whose every call fails with NETWORK simulates being offline. Dismissing row
        // 1 (item 104) must then hide it locally, show the retry note, and leave 104 on the
        // server.
        InboxRuntime.initialize(activity, object : InboxApi {
            override fun inbox(token: String, before: String?): InboxPage = throw AppFailure(FailureKind.NETWORK)
            override fun dismiss(token: String, id: String) = throw AppFailure(FailureKind.NETWORK)
        })
        activity.dismissRow(1)
        assertEquals(activity.getString(R.string.inbox_retry), activity.text(R.id.inboxNote))
        assertEquals(4, activity.rows().childCount)
        assertTrue("104" in StubServer.inboxIds("100200"))

        // Going back to the default API and syncing must send the kept dismissal: 104 leaves the
        // server, the list stays at four, and the note returns to the hint.
        InboxRuntime.initialize(activity)
        InboxRuntime.sync()
        settle()
        assertFalse("104" in StubServer.inboxIds("100200"))
        assertEquals(4, activity.rows().childCount)
        assertEquals(activity.getString(R.string.inbox_hint), activity.text(R.id.inboxNote))
    }

    @Test fun emptyInbox() {
        // Account 100300 has no items, so the heading reads zero and the empty note replaces the
        // hint.
        val activity = launch().link("100300", "Okafor")
        assertEquals("Inbox (0)", activity.text(R.id.inboxHeading))
        assertEquals(activity.getString(R.string.inbox_empty), activity.text(R.id.inboxNote))
    }
}
