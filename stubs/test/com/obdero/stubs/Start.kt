/*
 * The start command's host (stubs/start.sh): launches the real MainActivity under Robolectric with
 * the stub servers running, prints each visible view's id and text, and reads commands from
 * standard input until it ends:
 *   type <id> <text>   tap <id>   (ids as printed: buttons, rows such as row1, dialog buttons)
 *   dismiss <rowN>     link <rowN>   (a row's dismiss action, the first link in a row's body)
 *   allow   deny   (answer the app's last permission request, as the system dialog would)
 *   push           (an incoming push to the app's PushMessagingService, as Firebase would deliver it)
 * Activities the app starts, such as the portal or a link, are printed as Intents, and the
 * notifications that the app has posted as the status bar shows them.
 */
package com.obdero.stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.obdero.subscriber.MainActivity
import com.obdero.subscriber.PushMessagingService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Start {
    private val rows = mutableMapOf<String, View>()
    private val ids = mutableMapOf<String, View>()
    /** The permission request that the app made last and that has not been answered. */
    private var permissionRequest: Intent? = null

    @Test fun run() {
        StubServer.start()
        AndroidKeyStoreStub.installIfMissing()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        print(activity)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            val parts = line.trim().split(" ", limit = 3)
            val target = parts.getOrNull(1)?.let { ids[it] ?: rows[it] }
            when {
                parts[0] == "allow" || parts[0] == "deny" -> answer(activity, parts[0] == "allow")
                parts[0] == "push" -> Robolectric.buildService(PushMessagingService::class.java).create().get()
                    .onMessageReceived(RemoteMessage(emptyMap()))
                target == null -> println("? unknown view: $line")
                parts[0] == "type" && target is EditText -> target.setText(parts.getOrElse(2) { "" })
                parts[0] == "tap" -> target.performClick()
                parts[0] == "dismiss" -> target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_DISMISS, null)
                parts[0] == "link" -> linkIn(target)?.onClick(target) ?: println("? no link in ${parts[1]}")
                else -> println("? commands: type <id> <text>, tap <id>, dismiss <row>, link <row>, allow, deny, push")
            }
            print(activity)
        }
    }

    /**
     * Answers the open permission request as the system dialog would: allow grants the permissions
     * to the application. The answer goes through the activity's result path, which runs the app's
     * result callback and closes the request.
     */
    private fun answer(activity: Activity, allow: Boolean) {
        val request = permissionRequest ?: return println("? no permission request is open")
        permissionRequest = null
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
        if (allow) shadowOf(activity.application).grantPermissions(*names)
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            request,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
        )
    }

    private fun linkIn(row: View): ClickableSpan? = (row as ViewGroup).let { group ->
        (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text as? Spanned }
            .firstNotNullOfOrNull { it.getSpans(0, it.length, ClickableSpan::class.java).firstOrNull() }
    }

    private fun print(activity: Activity) {
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        ids.clear()
        rows.clear()
        println("----- screen")
        walk(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("----- dialog")
            walk(it.window!!.decorView, "")
        }
        while (true) {
            val started = shadowOf(activity.application).nextStartedActivity ?: break
            println("started: $started data=${started.dataString}")
            if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionRequest = started
        }
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)} | number ${it.number}")
        }
        println("-----")
    }

    private fun walk(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view.parent is ViewGroup && (view.parent as View).id != View.NO_ID &&
            view.resources.getResourceEntryName((view.parent as View).id) == "inboxRows"
        ) {
            val row = "row${rows.size + 1}"
            rows[row] = view
            val texts = (0 until (view as ViewGroup).childCount).map { view.getChildAt(it) }
                .joinToString(" | ") { if (it is TextView) it.text.toString() else "<image>" }
            println("$indent$row: $texts")
            return
        }
        name?.let { ids[it] = view }
        when {
            name != null && view is EditText -> println("$indent$name: \"${view.text}\" (${view.hint})${if (view.isEnabled) "" else " disabled"}")
            name != null && view is TextView && view.isClickable -> println("$indent[$name] ${view.text}${if (view.isEnabled) "" else " (disabled)"}")
            view is TextView && view.text.isNotEmpty() -> println("$indent${name ?: "text"}: ${view.text}")
            name != null && view is ImageView -> println("$indent$name: <image>")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it), "$indent ") }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
