/*
 * Holds the subscriber inbox as one process-wide LiveData and keeps it in step with the server.
 * Network and credential work runs on a single-thread executor, and background results reach state
 * only through the main-thread handler. Each of those writes first rereads the stored credential,
 * so results fetched under an older token are dropped. Swipe dismissals are hidden at once, queued
 * per token in InboxPending, and delivered in order at the start of the next refresh, before every
 * inbox page is fetched. initialize must run first; until then sync, syncFromPush and dismiss
 * return without doing anything.
 */
package com.obdero.subscriber

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object InboxRuntime {
    val state = MutableLiveData(InboxState())
    /**
     * One thread runs refreshes and queued dismissals one at a time, so two refreshes never
     * interleave their edits to the pending queue.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Ids dismissed on this device. publish filters them out of every server result, so a swiped
     * item stays gone until the server drops it. Only clearVisible empties this set. It is a
     * concurrent set because refresh adds to it on the executor while the main thread swipes.
     */
    private val hidden: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private var api: InboxApi? = null
    private var context: Context? = null
    /**
     * True while a refresh started by sync is queued or running, so repeated sync calls collapse
     * into one. It is read and written only under this object's monitor.
     */
    private var running = false

    @Synchronized
    fun initialize(context: Context, api: InboxApi? = null) {
        // Keeps the application context rather than the caller's, because this object lives for
        // the whole process.
        val app = context.applicationContext
        this.context = app
        this.api = api ?: HttpSubscriberApi(base = TenantStore.apiBase(app))
    }

    fun clearVisible() {
        hidden.clear()
        state.value = InboxState()
        context?.let { SubscriberNotifications.updateCount(it, 0) }
    }

    /**
     * Unlike sync, this ignores running, so every push queues its own refresh. The refresh is
     * skipped when no credential is stored or reading it fails.
     */
    fun syncFromPush() {
        val ctx = context ?: return
        executor.execute {
            if (runCatching { KeystoreTokenStore(ctx).read() != null }.getOrDefault(false)) {
                refresh(ctx)
            }
        }
    }

    @Synchronized
    fun sync() {
        val ctx = context ?: return
        if (running) return
        running = true
        executor.execute {
            try {
                refresh(ctx)
            } finally {
                // Cleared under the same monitor that sync checks, so the next sync call sees the
                // reset.
                synchronized(this) { running = false }
            }
        }
    }

    fun dismiss(id: String) {
        if (!validInboxId(id)) return
        val ctx = context ?: return
        // The credential at the moment of the swipe. If there is none, or it cannot be read, the
        // swipe is ignored.
        val tokenAtSwipe = runCatching { KeystoreTokenStore(ctx).read() }.getOrNull() ?: return
        val before = state.value ?: InboxState()
        if (before.items.none { it.id == id }) return
        hidden.add(id)
        val remaining = before.items.filterNot { it.id == id }
        // A count of 5 becomes 4, while 0 stays 0 rather than going negative.
        val newCount = (before.count - 1).coerceAtLeast(0)
        state.value = before.copy(items = remaining, count = newCount)
        SubscriberNotifications.updateCount(ctx, newCount)
        executor.execute {
            try {
                val token = KeystoreTokenStore(ctx).read() ?: return@execute
                // If the credential changed since the swipe, the id is not queued under the new
                // token.
                if (token != tokenAtSwipe) return@execute
                val pending = InboxPending(ctx)
                val ids = pending.read(token)
                ids.add(id)
                pending.save(token, ids)
                refresh(ctx)
            } catch (_: Exception) {
                // The error flag is set only while the swipe's credential is still stored.
                main.post {
                    val stillSameCredential =
                        runCatching { KeystoreTokenStore(ctx).read() == tokenAtSwipe }
                            .getOrDefault(false)
                    if (stillSameCredential) {
                        state.value = (state.value ?: InboxState()).copy(error = true)
                    }
                }
            }
        }
    }

    private fun refresh(ctx: Context) {
        val store = KeystoreTokenStore(ctx)
        var token: String? = null
        try {
            // With no credential, an empty state is published under a null token. publish then
            // accepts it only while read() still returns null.
            token = store.read() ?: run {
                publish(ctx, null, InboxState())
                return
            }
            val pending = InboxPending(ctx)
            // An unreadable queue is treated as empty, so the listing still happens.
            val ids = try {
                pending.read(token)
            } catch (_: Exception) {
                linkedSetOf()
            }
            // Queued ids stay hidden even if their delivery fails below.
            hidden.addAll(ids)
            // Deliver queued dismissals in order; stop at the first one that fails.
            for (id in ids.toList()) {
                try {
                    (api ?: throw IllegalStateException("INBOX_NOT_INITIALIZED")).dismiss(token, id)
                    ids.remove(id)
                    pending.save(token, ids)
                } catch (failure: AppFailure) {
                    // AUTH goes to the outer handler. Any other failure stops delivery, leaves the
                    // remaining ids queued for the next refresh, and the listing proceeds.
                    if (failure.kind == FailureKind.AUTH) throw failure
                    break
                } catch (_: Exception) {
                    break
                }
            }
            val all = mutableListOf<InboxItem>()
            var before: String? = null
            var total = 0
            var pages = 0
            val inboxApi = api ?: throw IllegalStateException("INBOX_NOT_INITIALIZED")
            // Pages are walked by cursor. total comes from the last page fetched.
            do {
                val page = inboxApi.inbox(token, before)
                total = page.count
                val next = page.next
                // Each next cursor must be numerically below the previous one, for example 500
                // then 420. Otherwise require throws IllegalArgumentException, and a non-numeric
                // cursor makes toLong throw NumberFormatException.
                require(next == null || before == null || next.toLong() < before.toLong())
                all += page.items
                before = next
                pages++
                require(pages <= 100)
                // At most 100 pages are read, and ids must stay unique across all pages.
                require(all.map(InboxItem::id).distinct().size == all.size)
            } while (before != null)
            publish(ctx, token, InboxState(items = all, count = total))
        } catch (failure: AppFailure) {
            // The stored credential is cleared only if it is still the rejected one. The auth
            // state is published under a null token, so it shows only once the credential is gone.
            if (failure.kind == FailureKind.AUTH && token != null) {
                store.clearIfMatches(token)
                PushRuntime.sync()
                publish(ctx, null, InboxState(auth = true))
            } else {
                fail(ctx, token)
            }
        } catch (failure: Exception) {
            Log.e(
                "YBS_INBOX_RUNTIME",
                "Inbox refresh failed: ${failure.javaClass.name}: ${failure.message ?: "NO_MESSAGE"}",
                failure
            )
            // The list is emptied and count is set to a code chosen by exception type.
            // NumberFormatException is a subclass of IllegalArgumentException, so it has to be
            // tested first to get its own code.
            main.post {
                val stillSameCredential =
                    runCatching { KeystoreTokenStore(ctx).read() == token }
                        .getOrDefault(false)
                if (stillSameCredential) {
                    state.value = InboxState(
                        items = emptyList(),
                        count = when (failure) {
                            is NumberFormatException -> 991
                            is IllegalArgumentException -> 992
                            is IllegalStateException -> 993
                            else -> 999
                        },
                        error = true
                    )
                }
            }
        }
    }

    /**
     * Keeps the current items and only sets error, and only while the same credential is stored.
     */
    private fun fail(ctx: Context, token: String?) = main.post {
        if (runCatching { KeystoreTokenStore(ctx).read() == token }.getOrDefault(false)) {
            state.value = (state.value ?: InboxState()).copy(error = true)
        }
    }

    /**
     * Hidden ids are removed and count is lowered by the number removed. For example, 10 items
     * with count 12, 2 of them hidden, gives 8 items and count 10.
     */
    private fun publish(ctx: Context, token: String?, value: InboxState) = main.post {
        if (runCatching { KeystoreTokenStore(ctx).read() == token }.getOrDefault(false)) {
            val visibleItems = value.items.filterNot { it.id in hidden }
            val locallyHiddenCount = value.items.size - visibleItems.size
            val adjustedCount = (value.count - locallyHiddenCount).coerceAtLeast(0)
            val adjusted = value.copy(items = visibleItems, count = adjustedCount, error = false)
            state.value = adjusted
            SubscriberNotifications.updateCount(ctx, adjusted.count)
        }
    }
}
