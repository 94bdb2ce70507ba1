/*
 * Owns one PushSyncEngine and runs its sync on a single background thread, publishing each outcome
 * as LiveData. initialize builds or replaces the engine, either for the tenant API base or for an
 * injected PushApi, and routes push-token changes to sync. Every rebuild or new sync bumps a
 * generation counter, so results and retries from older runs are dropped.
 */
package com.obdero.subscriber

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object PushRuntime {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var engine: PushSyncEngine? = null
    private var engineBase: String? = null
    private var scheduled: ScheduledFuture<*>? = null
    private var generation = 0L
    private val mutable = MutableLiveData(PushState.WAITING)
    val state: LiveData<PushState> = mutable

    @Synchronized
    fun initialize(context: Context, api: PushApi? = null) {
        val app = context.applicationContext
        val base = TenantStore.apiBase(app).toString()
        if (api != null) {
            // Once an injected API is installed, later injected APIs are ignored.
            if (engine != null && engineBase == "__CUSTOM__") return
            scheduled?.cancel(false)
            scheduled = null
            generation += 1
            engine = PushSyncEngine(KeystoreTokenStore(app), PushRegistration::current, LocalPushSyncStore(app), api, BuildConfig.VERSION_NAME)
            engineBase = "__CUSTOM__"
            PushRegistration.onChanged = { sync() }
            mutable.postValue(PushState.WAITING)
            return
        }
        // With the same base the existing engine stays. A changed tenant base cancels pending work
        // and rebuilds the engine.
        if (engine != null && engineBase == base) return
        scheduled?.cancel(false); scheduled = null; generation += 1
        engine = PushSyncEngine(KeystoreTokenStore(app), PushRegistration::current, LocalPushSyncStore(app), HttpPushApi(base = TenantStore.apiBase(app)), BuildConfig.VERSION_NAME)
        engineBase = base
        PushRegistration.onChanged = { sync() }
        mutable.postValue(PushState.WAITING)
    }

    @Synchronized
    fun sync() {
        val target = engine ?: return
        generation += 1
        val expected = generation
        scheduled?.cancel(false)
        // The engine call runs outside the lock, so initialize and sync are not blocked during
        // network I/O.
        scheduled = executor.schedule(Runnable {
            val result = target.sync()
            synchronized(this) {
                // Drops the result if the engine was replaced or a newer sync started in the
                // meantime.
                if (engine != target || generation != expected) return@Runnable
                mutable.postValue(result.state)
                if (result.retryMillis > 0) later(result.retryMillis, expected)
            }
        }, 0L, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun later(delay: Long, expected: Long) {
        if (generation != expected) return
        // A retry goes back through sync, so each attempt gets a fresh generation.
        scheduled = executor.schedule(Runnable { sync() }, delay, TimeUnit.MILLISECONDS)
    }
}
