/*
 * Builds one card per inbox item inside the host layout, showing a bold title, a body with
 * tappable https links, an optional remote image and a time line. render rebuilds every row only
 * when the new list differs from the last one rendered, and it keeps the set of expanded item ids
 * across rebuilds. Each row tracks its own drag: a mostly horizontal swipe past 30% of its width
 * calls dismiss with the item id, a shorter swipe snaps back, and a tap toggles the body between
 * two lines and full length. The same dismiss callback is also offered as an accessibility action.
 */
package com.obdero.subscriber

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import kotlin.math.abs

/**
 * The class only calls dismiss and never removes a row itself, so a row disappears only when a
 * later render call passes a list without that item.
 */
class InboxRows(
    private val context: Context,
    private val host: LinearLayout,
    private val dismiss: (String) -> Unit
) {
    /**
     * Ids of items whose body shows every line. Kept outside the rows so expansion survives a
     * rebuild.
     */
    private val expanded = mutableSetOf<String>()
    /**
     * Copy of the last list drawn, compared with == against the next call so an unchanged list
     * leaves the existing views alone.
     */
    private var rendered: List<InboxItem>? = null

    /**
     * Converts dp to pixels and truncates, so 8 dp at density 2.75 gives 22 px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    // Creates a text view, appends it to this row and returns it.
    private fun LinearLayout.addText(value: CharSequence, size: Float, color: Int): TextView {
        val view = TextView(this@InboxRows.context)
        view.text = value
        view.textSize = size
        view.setTextColor(view.context.getColor(color))
        addView(view)
        return view
    }

    private fun linkedText(value: String): SpannableString {
        val spannable = SpannableString(value)
        Regex("https://[^\\s<>\"']+").findAll(value).forEach { result ->
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    try {
                        // Parse errors and a missing handler activity are swallowed by the catch
                        // below, so a bad link just does nothing.
                        val uri = Uri.parse(result.value)
                        if (uri.scheme.equals("https", true)) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                                // Needed because the context may not be an Activity, and starting
                                // an activity from such a context requires a new task.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        }
                    } catch (_: Exception) {
                    }
                }
            }, result.range.first, result.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    fun render(items: List<InboxItem>) {
        if (rendered == items) return
        rendered = items.toList()
        host.removeAllViews()
        // Drops expanded ids for items that are no longer in the list, so the set cannot grow
        // without bound.
        expanded.retainAll(items.map { it.id }.toSet())
        items.forEach { item ->
            val slop = ViewConfiguration.get(context).scaledTouchSlop
            var downX = 0f
            var downY = 0f
            var swiping = false
            val row = object : LinearLayout(context) {
                // onTouchEvent calls this on a tap, which runs the click listener set further
                // down.
                override fun performClick(): Boolean = super.performClick()

                // Take over the gesture once a mostly horizontal drag passes the touch slop.
                override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = event.rawX
                            downY = event.rawY
                            swiping = false
                            // Not intercepting the down lets child views, such as the body links,
                            // receive the gesture first.
                            return false
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            swiping = false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.rawX - downX
                            val dy = event.rawY - downY
                            // With a slop of 16 px, dx 30 and dy 15 start a swipe (30 > 22.5); dx
                            // 30 and dy 25 do not (30 < 37.5).
                            if (abs(dx) > slop && abs(dx) > abs(dy) * 1.5f) {
                                swiping = true
                                // Keeps a scrolling parent from taking the gesture once the row
                                // owns it.
                                parent?.requestDisallowInterceptTouchEvent(true)
                                return true
                            }
                        }
                    }
                    return false
                }

                // Runs when no child consumed the down, or after the intercept above returned
                // true.
                override fun onTouchEvent(event: MotionEvent): Boolean {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            downX = event.rawX
                            downY = event.rawY
                            swiping = false
                            // Returning true on the down is what makes the later move and up
                            // events arrive here.
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = event.rawX - downX
                            val dy = event.rawY - downY
                            if (!swiping && abs(dx) > slop && abs(dx) > abs(dy) * 1.5f) {
                                swiping = true
                                parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            if (swiping) {
                                translationX = dx
                                // The fade has a floor of 0.3, and the width is forced to at least
                                // 1 to avoid dividing by zero before layout. At a width of 400, dx
                                // 200 gives 0.5 and dx 360 gives 0.3.
                                alpha = (1f - abs(dx) / width.coerceAtLeast(1)).coerceAtLeast(0.3f)
                            }
                            return true
                        }
                        MotionEvent.ACTION_UP -> {
                            parent?.requestDisallowInterceptTouchEvent(false)
                            if (swiping) {
                                // At a width of 400 a drag of more than 120 px dismisses. The row
                                // stays shifted and faded until the next render replaces it.
                                if (abs(translationX) > width * 0.3f) {
                                    dismiss(item.id)
                                } else {
                                    translationX = 0f
                                    alpha = 1f
                                }
                            } else {
                                // An up with no swipe counts as a tap.
                                performClick()
                            }
                            swiping = false
                            return true
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            translationX = 0f
                            alpha = 1f
                            swiping = false
                            parent?.requestDisallowInterceptTouchEvent(false)
                            return true
                        }
                    }
                    return super.onTouchEvent(event)
                }
            }.apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), dp(8), dp(10), dp(8))
                setBackgroundResource(R.drawable.card)
                minimumHeight = dp(48)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
                isClickable = true
                isFocusable = true
            }
            row.addText(item.title, 14f, R.color.ink).setTypeface(null, Typeface.BOLD)
            val body = row.addText(linkedText(item.body), 13f, R.color.ink).apply {
                // Reads the expansion state so that a rebuilt row keeps its open or closed body.
                maxLines = if (expanded.contains(item.id)) Int.MAX_VALUE else 2
                ellipsize = TextUtils.TruncateAt.END
                // Without a movement method the clickable spans would not react to touches.
                movementMethod = LinkMovementMethod.getInstance()
                linksClickable = true
                isClickable = true
            }
            item.imageUrl?.let { imageUrl ->
                val image = ImageView(context).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = "Notification image"
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(8)
                        bottomMargin = dp(6)
                    }
                }
                row.addView(image)
                // Trailing slashes are trimmed from the base and imageUrl is appended unchanged,
                // so imageUrl needs its own leading slash or the two parts run together.
                val fullImageUrl = "${TenantStore.apiBase(context).toString().trimEnd('/')}$imageUrl"
                val loader: ImageLoader = Coil.imageLoader(image.context)
                val request = ImageRequest.Builder(image.context)
                    .data(fullImageUrl)
                    .target(image)
                    .crossfade(true)
                    .build()
                // The image loads asynchronously into the view, which stays empty until the image
                // arrives.
                loader.enqueue(request)
            }
            row.addText(inboxTime(item.createdAt), 12f, R.color.muted)
            row.setOnClickListener {
                // add returns false when the id is already present, so a second tap removes it and
                // the body collapses to two lines again.
                if (!expanded.add(item.id)) expanded.remove(item.id)
                body.maxLines = if (expanded.contains(item.id)) Int.MAX_VALUE else 2
            }
            ViewCompat.replaceAccessibilityAction(
                row,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS,
                context.getString(R.string.inbox_dismiss)
            ) { _, _ ->
                dismiss(item.id)
                // Returning true reports to accessibility services that the action was handled.
                true
            }
            host.addView(row)
        }
    }
}
