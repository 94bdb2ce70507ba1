/*
 * Shows a subscriber screen that switches between a verification panel and a home panel, driven by
 * the state that SubscriberViewModel publishes. onCreate builds the view binding, the logo loader
 * and the model, wires each button to a model call or to push setup, and then observes inbox, push
 * and model state, in that order. onStart reopens the model and resumes push syncing, and every
 * model update passes through render. Between render calls the activity keeps the last logo URL
 * and the last busy flag, which decide when the logo is reloaded.
 */
package com.obdero.subscriber

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import coil.ImageLoader
import com.obdero.subscriber.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var model: SubscriberViewModel
    private lateinit var logos: ImageLoader
    /**
     * Last URL enqueued for the logo, null before the first render or when the subscriber has no
     * acceptable logo.
     */
    private var lastLogo: String? = null
    /**
     * Busy flag from the previous render, used to detect a busy-to-idle change.
     */
    private var wasBusy = false

    // Launched only from the notification button.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            enablePush()
        } else {
            pushStatus(R.string.push_denied)
        }
    }

    /** Tenant enrollment is not handled in this build; always returns false. */
    private fun handleTenantEnrollment(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves binding, model and logos unset, which is why onStart, pushStatus,
        // hideKeyboard and onDestroy each check isInitialized.
        if (handleTenantEnrollment()) return
        LauncherBranding.sync(applicationContext)

        // With edge-to-edge drawing the system no longer pads the layout, so the insets listener
        // below must do it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = true
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pad the root for the system bars and the keyboard (IME).
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed so child views can still read them.
            insets
        }
        // The loader is built on the HttpClients client and is shut down in onDestroy.
        logos = ImageLoader.Builder(this).okHttpClient(HttpClients.create()).build()
        // ViewModelProvider hands back the same model instance after a configuration change, so
        // state survives rotation.
        model = ViewModelProvider(this)[SubscriberViewModel::class.java]

        binding.verifyButton.setOnClickListener {
            hideKeyboard()
            model.verify(binding.accountInput.text.toString(), binding.surnameInput.text.toString())
        }
        binding.refreshButton.setOnClickListener { model.refresh() }
        binding.portalButton.setOnClickListener {
            // safeWebUrl returns null for a rejected URL, and the tap then does nothing;
            // portalIntent checks the URL again.
            safeWebUrl(model.state.value?.subscriber?.portalUrl)?.let { url ->
                try {
                    startActivity(portalIntent(url))
                } catch (_: ActivityNotFoundException) {
                    binding.message.setText(R.string.browser_unavailable)
                    binding.message.isVisible = true
                }
            }
        }
        binding.unlinkButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.unlink_title)
                .setMessage(R.string.unlink_explanation)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.unlink_device) { _, _ -> model.unlink() }
                .show()
        }
        InboxRuntime.initialize(this)
        // Each row's dismiss action goes straight to InboxRuntime.
        val inboxRows = InboxRows(this, binding.inboxRows, InboxRuntime::dismiss)
        InboxRuntime.state.observe(this) { inbox ->
            binding.inboxHeading.text = getString(R.string.inbox_heading, inbox.count)
            binding.inboxNote.setText(
                when {
                    inbox.error -> R.string.inbox_retry
                    inbox.items.isEmpty() -> R.string.inbox_empty
                    else -> R.string.inbox_hint
                },
            )
            inboxRows.render(inbox.items)
            // The inbox sync found the session expired.
            if (inbox.auth) {
                // Both this inbox check and the push AUTH state below report an expired session
                // through the same model call.
                model.pushAuthExpired()
            }
        }
        PushRuntime.initialize(this)
        PushRuntime.state.observe(this) { pushState ->
            val notificationsAllowed = SubscriberNotifications.allowed(this)
            pushStatus(
                when {
                    !notificationsAllowed -> R.string.push_denied
                    pushState == PushState.READY -> R.string.push_ready
                    else -> R.string.push_pending
                },
            )
            binding.notificationButton.setText(
                if (notificationsAllowed && pushState == PushState.READY) {
                    R.string.notifications_enabled
                } else {
                    R.string.enable_notifications
                },
            )
            binding.notificationButton.isEnabled =
                !(notificationsAllowed && pushState == PushState.READY)
            if (pushState == PushState.AUTH) {
                model.pushAuthExpired()
            }
        }
        SubscriberNotifications.createChannel(this)
        binding.notificationButton.setOnClickListener {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
            // versions SubscriberNotifications.allowed alone decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else if (SubscriberNotifications.allowed(this)) {
                enablePush()
            } else {
                pushStatus(R.string.push_denied)
            }
        }
        // The model observer is attached last, after every view and listener it touches has been
        // set up.
        model.state.observe(this) { render(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (handleTenantEnrollment()) return
    }

    override fun onStart() {
        super.onStart()
        // The model is not set when onCreate returned early.
        if (!::model.isInitialized) {
            return
        }
        model.open()
        // When setup is ready the callback syncs, and the unconditional call below syncs as well,
        // so a ready resume can sync twice.
        PushSetup.resumeIfEnabled { ready ->
            if (ready) {
                PushRuntime.sync()
            } else {
                pushStatus(R.string.push_failed)
            }
        }
        PushRuntime.sync()
    }

    private fun enablePush() {
        PushSetup.enable { ready ->
            if (ready) {
                PushRuntime.sync()
            } else {
                pushStatus(R.string.push_failed)
            }
        }
    }

    private fun pushStatus(message: Int) {
        // Push callbacks can arrive after the activity is finishing or destroyed, or after
        // onCreate returned early, so this returns without touching views.
        if (isDestroyed || isFinishing || !::binding.isInitialized) {
            return
        }
        binding.notificationStatus.setText(message)
        binding.notificationStatus.isVisible = true
    }

    private fun hideKeyboard() {
        if (!::binding.isInitialized) {
            return
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    /**
     * Applies the whole UI state on every call: panel visibility, busy locks on inputs and
     * buttons, the message text, the company name, home details, the portal button and the logo.
     */
    fun render(state: UiState) {
        if (!state.home) {
            // Leaving the home panel clears the visible inbox items.
            InboxRuntime.clearVisible()
        }
        binding.verificationPanel.isVisible = !state.home
        binding.homePanel.isVisible = state.home
        binding.progress.isVisible = state.busy
        binding.loadingText.isVisible = state.busy
        binding.loadingText.setText(if (state.home) R.string.refreshing else R.string.please_wait)
        binding.verifyButton.isEnabled = !state.busy
        binding.accountInput.isEnabled = !state.busy
        binding.surnameInput.isEnabled = !state.busy
        binding.refreshButton.isEnabled = !state.busy
        binding.unlinkButton.isEnabled = !state.busy
        binding.message.isVisible = state.message != null
        // This when is used as an expression with no else, so it must cover every UiMessage value,
        // and a new value needs an arm here. A null message gives an empty string.
        binding.message.text = state.message?.let {
            getString(
                when (it) {
                    UiMessage.VERIFY_FAILED -> R.string.verification_failed
                    UiMessage.CONNECT_FAILED -> R.string.connect_failed
                    UiMessage.REFRESH_FAILED -> R.string.refresh_failed
                    UiMessage.SERVER_FAILED -> R.string.server_failed
                    UiMessage.RATE_LIMIT -> R.string.rate_limit
                    UiMessage.STORAGE_FAILED -> R.string.storage_failed
                    UiMessage.AUTH_EXPIRED -> R.string.auth_expired
                    UiMessage.ALREADY_LINKED -> R.string.account_already_linked
                    UiMessage.UNLINK_FAILED -> R.string.unlink_failed
                },
            )
        }.orEmpty()

        val subscriber = state.subscriber
        // Prefer a non-blank cached tenant display name, else the subscriber's
        // company, else the app name.
        binding.company.text = TenantStore.read(applicationContext)?.displayName
            ?.takeIf { it.isNotBlank() }
            ?: subscriber?.companyName
            ?: getString(R.string.app_name)
        if (state.home) {
            // The inputs are cleared on home so the entered account number and surname are not
            // left in the hidden verification panel.
            binding.accountInput.text?.clear()
            binding.surnameInput.text?.clear()
            binding.greeting.text = getString(R.string.greeting, subscriber?.clientName.orEmpty())
            binding.account.text = getString(
                R.string.account_value,
                subscriber?.accountNumber ?: getString(R.string.unavailable),
            )
            binding.internetStatus.text = subscriber?.internetStatus ?: getString(R.string.unavailable)
            // Only the exact strings ACTIVE and SUSPENDED get their own colours. Any other value,
            // or null, is muted.
            binding.statusDot.setTextColor(
                getColor(
                    when (subscriber?.internetStatus) {
                        "ACTIVE" -> R.color.active
                        "SUSPENDED" -> R.color.warning
                        else -> R.color.muted
                    },
                ),
            )
        }
        // Offer the portal only for a URL that safeWebUrl accepts.
        val safePortal = safeWebUrl(subscriber?.portalUrl)
        val canOpenPortal = safePortal != null
        // The portal stays disabled while busy even when the URL is acceptable.
        binding.portalButton.isEnabled = canOpenPortal && !state.busy
        // The note that the portal is unavailable appears only on the home panel.
        binding.portalNote.isVisible = state.home && !canOpenPortal

        // Reload the logo when its URL changes, when there is none, or once
        // after a busy state ends.
        val displayLogo = safeWebUrl(subscriber?.logoUrl)
        if (displayLogo != lastLogo || displayLogo == null || (wasBusy && !state.busy)) {
            // Example: two idle renders with the same logo URL enqueue once. A render with busy
            // true and then one with busy false enqueues again. A null URL enqueues on every
            // render.
            lastLogo = displayLogo
            logos.enqueue(
                LogoPresentation.request(this, displayLogo).newBuilder().target(binding.ispLogo).build(),
            )
        }
        // Must run after the reload check so that check compares against the previous state.
        wasBusy = state.busy
    }

    override fun onDestroy() {
        // logos is unset when onCreate returned before building it.
        if (::logos.isInitialized) {
            logos.shutdown()
        }
        super.onDestroy()
    }

    companion object {
        /** VIEW intent with the BROWSABLE category — the URL is vetted by [safeWebUrl] first. */
        fun portalIntent(url: String): Intent {
            // requireNotNull throws IllegalArgumentException with UNSAFE_PORTAL_URL when
            // safeWebUrl rejects the URL, so callers should pass a URL that has already been
            // vetted.
            val safe = requireNotNull(safeWebUrl(url)) { "UNSAFE_PORTAL_URL" }
            // The BROWSABLE category limits the match to activities that accept links opened from
            // a browser.
            return Intent(Intent.ACTION_VIEW, Uri.parse(safe)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
    }
}
