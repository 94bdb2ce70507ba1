/*
 * Robolectric tests of push registration and push-driven refresh. They cover the channel existing
 * after launch, registering the Firebase token once permission is granted, reporting a denial, and
 * re-registering a new token from the messaging service. They also cover backing off on RETRY,
 * clearing the device token on AUTH, and refreshing the inbox when a push arrives.
 */
package com.obdero.subscriber

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.widget.LinearLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.obdero.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Before fun setUp() = stubs()

    private fun service() = Robolectric.setupService(PushMessagingService::class.java)

    @Test fun grantedPermissionRegistersTheToken() {
        val activity = launch().link()
        // Launching must already have created the inbox channel.
        assertNotNull(activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(SubscriberNotifications.CHANNEL))
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tap(R.id.notificationButton)
        settle()
        // Once permission is granted and the button tapped, the server must hold the process's
        // Firebase token for account 100200.
        assertEquals(FirebaseMessaging.getInstance().token.result, StubServer.pushToken("100200"))
        assertEquals(activity.getString(R.string.push_ready), activity.text(R.id.notificationStatus))
    }

    @Test fun deniedPermissionSaysSo() {
        val activity = launch().link()
        activity.tap(R.id.notificationButton)
        val request = shadowOf(activity).lastRequestedPermission
        // Robolectric only records the permission request, so the denial is fed back through the
        // activity's result callback by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertEquals(activity.getString(R.string.push_denied), activity.text(R.id.notificationStatus))
    }

    @Test fun newTokenIsRegistered() {
        launch().link()
        // onNewToken hands the token to PushRegistration and starts PushRuntime.sync, so the
        // server must end up holding this new token.
        service().onNewToken("device-push:token.2")
        settle()
        assertEquals("device-push:token.2", StubServer.pushToken("100200"))
    }

    @Test fun failedRegistrationBacksOff() {
        val activity = launch().link()
        var calls = 0
        var clock = 1_000L
        // The engine is built by hand with a fixed pending registration, an API that always
        // answers RETRY and counts calls, and a clock lambda that the test advances, so the
        // backoff can be checked without waiting.
        val engine = PushSyncEngine(KeystoreTokenStore(activity), { PendingPushRegistration("abc") }, LocalPushSyncStore(activity),
            object : PushApi {
                override fun register(device: String, token: PendingPushRegistration, version: String) = PushReply.RETRY.also { calls++ }
            }, "0.2.6", { clock })
        // At clock 1,000 the first sync calls the API, gets RETRY, and schedules a retry 60,000 ms
        // later, at 61,000.
        assertEquals(PushResult(PushState.PENDING, 60_000), engine.sync())
        clock += 30_000
        // At clock 31,000 the retry is not yet due: 61,000 − 31,000 leaves 30,000 ms, and the API
        // is not called.
        assertEquals(PushResult(PushState.PENDING, 30_000), engine.sync())
        assertEquals(1, calls)
        clock += 30_000
        // At clock 61,000 the retry is due, so the second call is made; its RETRY doubles the
        // delay to 120,000 ms.
        assertEquals(PushResult(PushState.PENDING, 120_000), engine.sync())
        assertEquals(2, calls)
    }

    @Test fun rejectedDeviceTokenEndsInAuth() {
        val activity = launch()
        val store = KeystoreTokenStore(activity)
        store.save("a".repeat(64))
        // A well-formed device token that the server never issued makes the real HTTP API answer
        // AUTH.
        val engine = PushSyncEngine(store, { PendingPushRegistration("abc") }, LocalPushSyncStore(activity), HttpPushApi(), "0.2.6")
        assertEquals(PushState.AUTH, engine.sync().state)
        // An AUTH reply must clear the stored device token, not only report the AUTH state.
        assertNull(store.read())
    }

    @Test fun pushRefreshesTheInbox() {
        val activity = launch().link()
        // Item 105 is dismissed directly through the HTTP API, bypassing the app, so only the
        // push-triggered refresh can bring the list down to four.
        HttpSubscriberApi().dismiss(KeystoreTokenStore(activity).read()!!, "105")
        service().onMessageReceived(RemoteMessage(emptyMap()))
        settle()
        assertEquals(4, activity.view<LinearLayout>(R.id.inboxRows).childCount)
        assertEquals("Inbox (4)", activity.text(R.id.inboxHeading))
    }
}
