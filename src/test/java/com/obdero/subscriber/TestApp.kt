package com.obdero.subscriber

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.obdero.stubs.AndroidKeyStoreStub
import com.obdero.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the stub server from a fresh data file, and the keystore stand-in where needed. */
fun stubs() {
    StubServer.start()
    AndroidKeyStoreStub.installIfMissing()
    // PushRuntime keeps its engine, built on an earlier test's application, for the process.
    PushRuntime::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
    // So does the view model factory, which would hand models an earlier application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until background work has had time to post its results. */
fun settle(rounds: Int = 40) = repeat(rounds) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(25)
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun Activity.text(id: Int): String = view<TextView>(id).text.toString()

fun Activity.type(id: Int, value: String) = view<TextView>(id).setText(value)

fun Activity.tap(id: Int) {
    view<View>(id).performClick()
    settle()
}

fun MainActivity.link(account: String = "100200", surname: String = "Rivera") = apply {
    type(R.id.accountInput, account)
    type(R.id.surnameInput, surname)
    tap(R.id.verifyButton)
}

fun dialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    settle()
}

fun MainActivity.unlink() = apply {
    tap(R.id.unlinkButton)
    dialogButton(DialogInterface.BUTTON_POSITIVE)
}
