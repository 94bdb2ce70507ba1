/*
 * Runs each subscriber action as a task on one background thread and posts the resulting UiState
 * back to the main thread. The work helper drops an action while another is busy and marks the
 * state busy before queuing. It maps failures: auth failures reset to the signed-out default, and
 * other failures restore the prior state with a message. Every finished task syncs PushRuntime and
 * InboxRuntime before publishing, and nothing is posted after onCleared.
 */
package com.obdero.subscriber

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executors

class SubscriberViewModel(application: Application) : AndroidViewModel(application) {

    private var started = false
    @Volatile
    private var closed = false
    private val api = HttpSubscriberApi(base = TenantStore.apiBase(application))

    private val session = SubscriberSession(api, KeystoreTokenStore(application))
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val mutable = MutableLiveData(UiState())

    val state: LiveData<UiState> = mutable

    fun open() {
        // Returns early while busy, so started is never set by a call whose work would be dropped.
        if (mutable.value!!.busy) return
        if (!started) {
            started = true
            work(false) {
                if (!session.hasToken()) return@work UiState()
                try {
                    UiState(true, session.refresh())
                } catch (failure: AppFailure) {
                    // This inner catch handles AppFailure before work does. An expired token lands
                    // signed out, while any other failure still shows home, where a network
                    // failure reads as REFRESH_FAILED.
                    if (failure.kind == FailureKind.AUTH) {
                        UiState(false, null, false, UiMessage.AUTH_EXPIRED)
                    } else {
                        UiState(true, null, false, message(failure.kind, false, true))
                    }
                }
            }
        } else if (mutable.value!!.home) {
            refresh()
        }
    }

    fun verify(account: String, surname: String) {
        // Blank input fails at once with VERIFY_FAILED and makes no network call.
        if (verificationTrim(account).isEmpty() || verificationTrim(surname).isEmpty()) {
            mutable.value = UiState(false, null, false, UiMessage.VERIFY_FAILED)
            return
        }
        work(true) {
            // Failures from session.verify itself reach work with verifying set, so an auth
            // failure here reads as VERIFY_FAILED rather than AUTH_EXPIRED.
            val verified = session.verify(
                account,
                surname,
                "${Build.MANUFACTURER} ${Build.MODEL}",
                BuildConfig.VERSION_NAME,
            )
            PushRuntime.sync()
            // show the linked subscriber while the profile refreshes
            main.post {
                // This interim state keeps busy true, and the main looper runs it before the final
                // post from work.
                if (!closed) mutable.value = UiState(true, verified, true, null)
            }
            try {
                UiState(true, session.refresh())
            } catch (failure: AppFailure) {
                if (failure.kind == FailureKind.AUTH) {
                    UiState(false, null, false, UiMessage.AUTH_EXPIRED)
                } else {
                    // The link already succeeded, so a failed refresh keeps the verified
                    // subscriber on home.
                    UiState(true, verified, false, message(failure.kind, false, true))
                }
            }
        }
    }

    fun pushAuthExpired() {
        // Runs on the executor, so it waits behind queued work, and it ignores busy.
        executor.execute {
            val hasToken = try {
                session.hasToken()
            } catch (_: Exception) {
                // An error reading the token counts as still signed in, so the state is left
                // unchanged.
                true
            }
            if (!hasToken) {
                main.post {
                    if (!closed) {
                        mutable.value = UiState(false, null, false, UiMessage.AUTH_EXPIRED)
                    }
                }
            }
        }
    }

    fun refresh() {
        work(false) { UiState(true, session.refresh()) }
    }

    fun unlink() {
        // Captured before work marks busy, so a failed unlink restores the exact prior screen.
        val before = mutable.value!!
        work(false) {
            try {
                session.unlink()
                UiState()
            } catch (failure: AppFailure) {
                // Rethrown so that work turns it into the signed-out AUTH_EXPIRED state.
                if (failure.kind == FailureKind.AUTH) throw failure
                before.copy(busy = false, message = UiMessage.UNLINK_FAILED)
            }
        }
    }

    private fun work(verifying: Boolean, task: () -> UiState) {
        if (mutable.value!!.busy) return
        val before = mutable.value!!
        mutable.value = before.copy(busy = true, message = null)
        executor.execute {
            val next = try {
                task()
            } catch (failure: AppFailure) {
                if (failure.kind == FailureKind.AUTH) {
                    UiState(
                        false,
                        null,
                        false,
                        if (verifying) UiMessage.VERIFY_FAILED else UiMessage.AUTH_EXPIRED,
                    )
                } else {
                    // A network failure during refresh on home gives REFRESH_FAILED, because
                    // verifying is false. One during verify from the signed-out screen gives
                    // CONNECT_FAILED. Any non-AppFailure error gives SERVER_FAILED.
                    before.copy(busy = false, message = message(failure.kind, verifying, before.home || !verifying))
                }
            } catch (_: Exception) {
                before.copy(busy = false, message = UiMessage.SERVER_FAILED)
            }
            PushRuntime.sync()
            InboxRuntime.sync()
            main.post { if (!closed) mutable.value = next }
        }
    }

    /**
     * The when is exhaustive over FailureKind, so any new kind must be mapped here.
     */
    private fun message(kind: FailureKind, verifying: Boolean, home: Boolean): UiMessage = when (kind) {
        FailureKind.AUTH -> if (verifying) UiMessage.VERIFY_FAILED else UiMessage.AUTH_EXPIRED
        FailureKind.NETWORK -> if (home) UiMessage.REFRESH_FAILED else UiMessage.CONNECT_FAILED
        FailureKind.SERVER -> UiMessage.SERVER_FAILED
        FailureKind.RATE_LIMIT -> UiMessage.RATE_LIMIT
        FailureKind.STORAGE -> UiMessage.STORAGE_FAILED
        FailureKind.ALREADY_LINKED -> UiMessage.ALREADY_LINKED
    }

    override fun onCleared() {
        // Set first so that updates already queued on the main thread do nothing. shutdownNow then
        // interrupts the running task and drops queued ones.
        closed = true
        executor.shutdownNow()
        main.removeCallbacksAndMessages(null)
    }
}
