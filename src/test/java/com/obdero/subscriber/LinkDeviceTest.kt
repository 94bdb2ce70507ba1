package com.obdero.subscriber

import androidx.core.view.isVisible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkDeviceTest {
    @Before fun setUp() = stubs()

    @Test fun linksAccount() {
        val activity = launch().link()
        assertTrue(activity.view<android.view.View>(R.id.homePanel).isVisible)
        assertEquals("Hello, Ana Rivera", activity.text(R.id.greeting))
    }
}
