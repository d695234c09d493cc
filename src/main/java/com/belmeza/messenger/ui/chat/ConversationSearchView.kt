/*
 * A conversation search panel built entirely in code: a header with back, query and clear
 * controls, a row of attachment-kind filters, a sender-filter clear button, a date-range row,
 * status lines, a progress spinner, a result list and a row of action buttons. User actions only
 * report outward through the constructor callbacks, and the owner pushes a ConversationSearchState
 * back into render, which rewrites every widget from that state. Filter, sender and date clicks
 * therefore change nothing on screen until the next render. Date selection chains two date pickers
 * whose callbacks are ignored once a newer chain starts or the view detaches.
 */
package com.belmeza.messenger.ui.chat

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belmeza.messenger.AccessibleImageButton
import com.belmeza.messenger.R
import com.belmeza.messenger.data.LocalSearchAttachmentKind
import com.belmeza.messenger.data.LocalSearchDateRange
import com.belmeza.messenger.data.LocalSearchError
import com.belmeza.messenger.data.LocalSearchHit
import com.belmeza.messenger.ui.settings.CaptureProtection
import com.belmeza.messenger.ui.theme.PulseMetrics
import com.belmeza.messenger.ui.theme.pulseTouchBackground
import java.time.LocalDate
import java.time.ZoneId

/**
 * Vertical panel whose children are stacked in the order init adds them; the callbacks with
 * defaults are optional for owners that do not support those filters.
 */
internal class ConversationSearchView(
    context: Context,
    private val palette: ChatPalette,
    onQuery: (String) -> Unit,
    private val onHit: (LocalSearchHit) -> Unit,
    onMore: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    private val onDateRange: (LocalSearchDateRange?) -> Unit = {},
    private val onAttachmentKind: (LocalSearchAttachmentKind) -> Unit = {},
    private val onSenderClear: () -> Unit = {},
) : LinearLayout(context) {
    // The picker currently shown, if any; replaced by each new picker and dismissed before a new
    // chain starts or on detach.
    private var dateDialog: DatePickerDialog? = null
    // Last range received through render; it seeds the pickers so they open on the range already
    // in effect.
    private var dateRange: LocalSearchDateRange? = null
    // Incremented on each chooseDates call and on detach; a picker callback acts only if the
    // number it captured still matches, so answers from an earlier chain or a detached view are
    // dropped.
    private var dateGeneration = 0

    val queryInput: EditText
    private val status = TextView(context)
    private val coverage = TextView(context)
    private val limited = TextView(context)
    private val progress = ProgressBar(context)
    private val more = Button(context)
    private val retry = Button(context)
    // Shown only when the state says results were evicted; it uses the same onRetry callback as
    // retry.
    private val restart = Button(context)
    private val dateButton = Button(context)
    private val clearDates = Button(context)
    private val clearSender = Button(context)
    // Insertion order follows the enum order used in init, so the buttons appear in that order in
    // the row; render looks up each kind's button here.
    private val filterButtons = LinkedHashMap<LocalSearchAttachmentKind, Button>()
    // True only while render writes the query text, so the TextWatcher does not send that text
    // back through onQuery.
    private var rendering = false

    private object HitDiff : DiffUtil.ItemCallback<LocalSearchHit>() {
        /**
         * Hits with the same eventId are the same row, so an updated snippet rebinds in place
         * instead of removing and inserting a row.
         */
        override fun areItemsTheSame(oldItem: LocalSearchHit, newItem: LocalSearchHit) =
            oldItem.eventId == newItem.eventId

        override fun areContentsTheSame(oldItem: LocalSearchHit, newItem: LocalSearchHit) =
            oldItem == newItem
    }

    // Each row is a single TextView, so the holder only keeps it typed.
    private class ResultHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    // Adapter diffs each submitted list against the previous one with HitDiff.
    private val results = object :
            ListAdapter<LocalSearchHit, ResultHolder>(HitDiff) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
                val label = TextView(parent.context).apply {
                    setTextColor(palette.text)
                    textSize = 16f
                    minHeight = dp(64)
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(16), dp(12), dp(16), dp(12))
                    // Long snippets are cut at five lines so one hit cannot fill the list.
                    maxLines = 5
                    isFocusable = true
                    background = pulseTouchBackground(
                        pressedColor = 0,
                        focusedColor = palette.selected,
                        cornerRadius = dp(16),
                    )
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = dp(4)
                        marginEnd = dp(4)
                    }
                }
                return ResultHolder(label)
            }

            /**
             * The click listener captures the item bound at this time; rebinding the holder
             * replaces it with the new item.
             */
            override fun onBindViewHolder(holder: ResultHolder, position: Int) {
                val item = getItem(position)
                holder.label.text = item.snippet
                // The spoken label wraps the snippet in a string resource, so screen readers hear
                // it as a result.
                holder.label.contentDescription = context.getString(
                    R.string.local_search_result,
                    item.snippet,
                )
                holder.label.setOnClickListener { onHit(item) }
            }
        }

    init {
        orientation = VERTICAL
        setBackgroundColor(palette.raised)

        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(dp(4), dp(8), dp(4), dp(8))
        }
        header.addView(
            iconButton(R.drawable.ic_pulse_back, R.string.local_search_back).apply {
                // The back arrow image points one way; mirroring it horizontally makes it point
                // toward the layout start in right-to-left locales.
                if (resources.configuration.layoutDirection == LAYOUT_DIRECTION_RTL) {
                    scaleX = -1f
                }
                setOnClickListener { onBack() }
            },
            LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)),
        )

        queryInput = object : EditText(context) {
            /*
             * While the IME is visible, consume the back press and hide the IME
             * only after a non-canceled release.
             */
            private var ownsImeBack = false
            // Trace: a first BACK down while the keyboard is visible sets ownsImeBack and is
            // consumed; repeated downs fall to the last branch and are also consumed; the matching
            // up clears the flag and hides the keyboard unless canceled. If the keyboard was
            // hidden at the first down, the flag stays false and every BACK event goes to super,
            // so back reaches the normal handling.
            override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    when {
                        event.action == KeyEvent.ACTION_DOWN &&
                            event.repeatCount == 0 -> {
                            ownsImeBack = ViewCompat
                                .getRootWindowInsets(this)
                                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                            if (ownsImeBack) return true
                        }
                        event.action == KeyEvent.ACTION_UP && ownsImeBack -> {
                            ownsImeBack = false
                            if (!event.isCanceled) {
                                ViewCompat.getWindowInsetsController(this)
                                    ?.hide(WindowInsetsCompat.Type.ime())
                                clearFocus()
                            }
                            return true
                        }
                        // Covers repeated down events (repeatCount above zero) while this field
                        // owns the press.
                        ownsImeBack -> return true
                    }
                }
                return super.onKeyPreIme(keyCode, event)
            }

            // Resets the flag so a press interrupted by detaching cannot make a later press be
            // swallowed after the view is attached again.
            override fun onDetachedFromWindow() {
                ownsImeBack = false
                super.onDetachedFromWindow()
            }
        }.apply {
            setHint(R.string.local_search_hint)
            // The hint doubles as the accessible name of the field.
            contentDescription = hint
            setTextColor(palette.text)
            setHintTextColor(palette.secondaryText)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT
            minHeight = dp(PulseMetrics.TOUCH_DP)
            textSize = 16f
            setPaddingRelative(dp(16), dp(10), dp(16), dp(10))
            // Clearing the tint lets the custom background keep its own colors instead of the
            // theme's tint.
            backgroundTintList = null
            background = pulseTouchBackground(
                pressedColor = ColorUtils.blendARGB(
                    palette.raised,
                    palette.secondaryText,
                    0.09f,
                ),
                focusedColor = palette.selected,
                cornerRadius = dp(16),
            )
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) = Unit

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Every user edit, including clearing, reports the full current text; null
                    // text becomes an empty string.
                    if (!rendering) onQuery(s?.toString().orEmpty())
                }

                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        header.addView(queryInput, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(
            iconButton(R.drawable.ic_pulse_close, R.string.local_search_clear).apply {
                // Clearing goes through the TextWatcher, so it also calls onQuery with an empty
                // string.
                setOnClickListener { queryInput.setText("") }
            },
            LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)),
        )
        addView(header)

        // Filter buttons sit in a scrolling row so they can be wider than the panel in total.
        val filterRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPaddingRelative(dp(8), 0, dp(8), 0)
        }
        LocalSearchAttachmentKind.entries.forEach { kind ->
            val label = when (kind) {
                LocalSearchAttachmentKind.ALL -> R.string.local_search_filter_all
                LocalSearchAttachmentKind.PHOTO -> R.string.local_search_filter_photo
                LocalSearchAttachmentKind.VIDEO -> R.string.local_search_filter_video
                LocalSearchAttachmentKind.FILE -> R.string.local_search_filter_file
            }
            val filterButton = Button(context).apply {
                isAllCaps = false
                minHeight = dp(PulseMetrics.TOUCH_DP)
                setText(label)
                // The click only reports the kind; the button looks selected after render receives
                // a state with that kind.
                setOnClickListener { onAttachmentKind(kind) }
            }
            filterButtons[kind] = filterButton
            filterRow.addView(filterButton, LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ))
        }
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(filterRow)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Hidden until render sees a sender filter in the state.
        clearSender.apply {
            isAllCaps = false
            minHeight = dp(PulseMetrics.TOUCH_DP)
            setText(R.string.local_search_filter_sender)
            setTextColor(palette.accent)
            visibility = GONE
            setOnClickListener { onSenderClear() }
        }
        addView(clearSender, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))

        val dateRow = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
        }
        dateButton.apply {
            isAllCaps = false
            minHeight = dp(PulseMetrics.TOUCH_DP)
            setTextColor(palette.accent)
            // Starts the two-step picker chain seeded from the last rendered range.
            setOnClickListener { chooseDates() }
        }
        dateRow.addView(dateButton, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
        clearDates.apply {
            isAllCaps = false
            minHeight = dp(PulseMetrics.TOUCH_DP)
            setText(R.string.local_search_dates_clear)
            setTextColor(palette.accent)
            // Reports a null range; the button stays visible until render receives a state without
            // a range.
            setOnClickListener { onDateRange(null) }
        }
        dateRow.addView(clearDates, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
        addView(dateRow)

        // The status, coverage and limited lines share one secondary-text style and stack directly
        // under the date row.
        listOf(status, coverage, limited).forEach {
            it.setTextColor(palette.secondaryText)
            it.setPadding(dp(16), dp(4), dp(16), dp(4))
            it.textSize = 14f
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // Polite live region makes screen readers announce status changes such as the found count.
        status.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        addView(progress, LayoutParams(dp(32), dp(32)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(
            RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = results
                // No item animator, so rows update without animation when a new list arrives.
                itemAnimator = null
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )
        // Stack the actions vertically when their measured widths don't fit in one row.
        val actions = object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Worked example at density 2: a label measuring 150px needs 150 + 80 = 230px, two
                // visible buttons need 460px, and a 400px row minus 48px of padding leaves 352px,
                // so the buttons stack vertically.
                val availableWidth = MeasureSpec.getSize(widthMeasureSpec) -
                    paddingLeft - paddingRight
                val needed = listOf(more, retry, restart)
                    .filter { it.visibility != GONE }
                    .sumOf {
                        maxOf(
                            dp(PulseMetrics.TOUCH_DP),
                            (it.paint.measureText(it.text.toString()) + dp(40)).toInt(),
                        )
                    }
                val target = if (needed > availableWidth) VERTICAL else HORIZONTAL
                // Replacing layout params requests another layout, so they are replaced only when
                // the orientation actually changes.
                if (orientation != target) {
                    orientation = target
                    listOf(more, retry, restart).forEach {
                        it.layoutParams = actionParams(target)
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(4), dp(12), dp(8))
        }
        more.apply {
            setText(R.string.local_search_more)
            setOnClickListener { onMore() }
        }
        retry.apply {
            setText(R.string.local_search_retry)
            setOnClickListener { onRetry() }
        }
        restart.apply {
            setText(R.string.local_search_restart)
            setOnClickListener { onRetry() }
        }
        // All three buttons share one style; zero minimum widths let the measurement above rely on
        // text width.
        listOf(more, retry, restart).forEach { button ->
            button.apply {
                minHeight = dp(PulseMetrics.TOUCH_DP)
                minimumWidth = 0
                minWidth = 0
                isAllCaps = false
                textSize = 16f
                setPadding(dp(16), dp(10), dp(16), dp(10))
                // Enabled buttons use the accent color and disabled ones the secondary text color,
                // which shows when more is disabled during a scan.
                setTextColor(ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(palette.accent, palette.secondaryText),
                ))
                // Clearing tint, state animator and elevation leaves only the custom flat
                // background.
                backgroundTintList = null
                background = pulseTouchBackground(
                    pressedColor = 0,
                    focusedColor = palette.selected,
                    cornerRadius = dp(16),
                )
                stateListAnimator = null
                elevation = 0f
            }
            // Buttons start as equal-weight columns; onMeasure may switch them to full-width rows.
            actions.addView(button, actionParams(HORIZONTAL))
        }
        addView(actions)
    }

    // Every widget is set from the state on each call, so calling it twice with the same state
    // shows the same screen.
    fun render(state: ConversationSearchState) {
        filterButtons.forEach { (kind, button) ->
            button.isSelected = kind == state.filters.kind
            // The selected filter gets accent text on the selected color; the others get secondary
            // text on the panel color.
            button.setTextColor(if (button.isSelected) palette.accent else palette.secondaryText)
            button.backgroundTintList = ColorStateList.valueOf(
                if (button.isSelected) palette.selected else palette.raised,
            )
        }
        clearSender.visibility =
            if (state.filters.senderDeviceId == null) GONE else VISIBLE
        // Stored so the next chooseDates opens on this range.
        dateRange = state.dateRange
        dateButton.text = state.dateRange?.let {
            context.getString(
                R.string.local_search_dates_selected,
                it.firstDay.toString(),
                it.lastDay.toString(),
                it.zone.id,
            )
        } ?: context.getString(R.string.local_search_dates)
        clearDates.visibility = if (state.dateRange == null) GONE else VISIBLE
        // Text is written only when it differs, so ordinary typing echoed back by the owner does
        // not move the cursor.
        if (queryInput.text.toString() != state.query) {
            rendering = true
            queryInput.setText(state.query)
            // After a programmatic replace the cursor goes to the end of the new text.
            queryInput.setSelection(queryInput.length())
            rendering = false
        }
        results.submitList(state.hits)
        // Spinner shows while preparing, while scanning, or while another window of results is
        // loading.
        progress.visibility = if (
            state.phase == ConversationSearchPhase.PREPARING ||
            state.phase == ConversationSearchPhase.SCANNING ||
            state.loadingWindow
        ) VISIBLE else GONE
        // An error message takes precedence over the phase text and turns the line red.
        status.text = state.error?.let { context.getString(errorText(it)) } ?: when (state.phase) {
            ConversationSearchPhase.IDLE -> context.getString(R.string.local_search_scope)
            ConversationSearchPhase.PREPARING -> context.getString(R.string.local_search_preparing)
            ConversationSearchPhase.SCANNING -> context.getString(
                R.string.local_search_scanning,
                state.totalFound,
            )
            ConversationSearchPhase.EMPTY -> context.getString(R.string.local_search_empty)
            ConversationSearchPhase.RESULTS -> context.getString(
                R.string.local_search_found,
                state.totalFound,
            )
            ConversationSearchPhase.ERROR -> context.getString(R.string.local_search_failed)
        }
        status.setTextColor(if (state.error == null) palette.secondaryText else palette.danger)
        coverage.text = context.getString(
            R.string.local_search_coverage,
            state.scannedCount,
            state.unavailableCount,
        )
        // Coverage counts are hidden only before any search has started.
        coverage.visibility = if (state.phase == ConversationSearchPhase.IDLE) GONE else VISIBLE
        limited.text = context.getString(R.string.local_search_limited)
        limited.visibility = if (state.evicted) VISIBLE else GONE
        more.visibility = if (state.hasMore) VISIBLE else GONE
        // More stays visible whenever more results exist but is disabled while any loading is in
        // progress.
        more.isEnabled = state.phase != ConversationSearchPhase.PREPARING &&
            state.phase != ConversationSearchPhase.SCANNING &&
            !state.loadingWindow
        retry.visibility = if (state.error != null) VISIBLE else GONE
        restart.visibility = if (state.evicted) VISIBLE else GONE
    }

    // Opens the from picker, then the until picker, and reports one range at the end; the zone
    // comes from the current range or the system default.
    private fun chooseDates() {
        dateDialog?.dismiss()
        val generation = ++dateGeneration
        val current = dateRange
        val zone = current?.zone ?: ZoneId.systemDefault()
        val initialFrom = current?.firstDay ?: LocalDate.now(zone)
        showDatePicker(generation, initialFrom, R.string.local_search_dates_from) { from ->
            val initialUntil = current?.lastDay?.takeUnless { it.isBefore(from) } ?: from
            showDatePicker(generation, initialUntil, R.string.local_search_dates_until) { until ->
                val range = runCatching {
                    LocalSearchDateRange(from, until, zone)
                }.getOrNull()
                if (range == null) {
                    Toast.makeText(
                        context,
                        R.string.local_search_dates_invalid,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    onDateRange(range)
                }
            }
        }
    }

    // Both pickers of one chain share the same generation, so starting a new chain or detaching
    // stops either one from acting.
    private fun showDatePicker(
        generation: Int,
        initial: LocalDate,
        @StringRes title: Int,
        onPicked: (LocalDate) -> Unit,
    ) {
        // The dialog counts months from zero and LocalDate from one: March is passed as 2 and
        // returned 2 becomes March again.
        val dialog = DatePickerDialog(
            context,
            { _, year, month, day ->
                if (generation == dateGeneration && isShown) {
                    onPicked(LocalDate.of(year, month + 1, day))
                }
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth,
        )
        dialog.setTitle(title)
        // Walks the ContextWrapper chain from the dialog's context to the first Activity and
        // passes its window, or null if none is found; the sequence ends when a wrapper has no
        // base context or wraps itself.
        CaptureProtection.dialog(
            dialog,
            generateSequence(dialog.context) { current ->
                (current as? ContextWrapper)?.baseContext?.takeUnless { it === current }
            }
                .filterIsInstance<Activity>()
                .firstOrNull()
                ?.window,
        )
        dialog.show()
        // The second picker replaces the first here, so only the latest dialog is dismissed later.
        dateDialog = dialog
    }

    // Bumping the generation before dismissing makes any pick still being delivered a no-op.
    override fun onDetachedFromWindow() {
        dateGeneration++
        dateDialog?.dismiss()
        dateDialog = null
        super.onDetachedFromWindow()
    }

    // Image buttons tinted with the accent, with the label used as both the spoken description and
    // the tooltip.
    private fun iconButton(icon: Int, label: Int) = AccessibleImageButton(context).apply {
        setImageResource(icon)
        setColorFilter(palette.accent)
        contentDescription = context.getString(label)
        tooltipText = contentDescription
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = pulseTouchBackground(
            pressedColor = 0,
            focusedColor = palette.selected,
            cornerRadius = dp(24),
        )
    }

    // Vertical stacking gives each button the full width; horizontal layout gives each an equal
    // weighted share.
    private fun actionParams(orientation: Int) =
        if (orientation == VERTICAL) LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        else LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)

    // Converts dp to pixels and truncates; at density 2.625, 16dp becomes 42px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Maps each search error to a user message; several errors share one string, and the when
        // must cover every error value.
        fun errorText(error: LocalSearchError): Int = when (error) {
            LocalSearchError.INVALID_ARGUMENT -> R.string.local_search_invalid
            LocalSearchError.ACCOUNT_MISMATCH,
            LocalSearchError.CONVERSATION_UNAVAILABLE -> R.string.local_search_scope_error
            LocalSearchError.STALE_REVISION,
            LocalSearchError.INVALID_CURSOR -> R.string.local_search_changed
            LocalSearchError.RESULT_UNAVAILABLE -> R.string.local_search_unavailable
            LocalSearchError.BUSY, LocalSearchError.RESOURCE_LIMIT ->
                R.string.local_search_busy
            LocalSearchError.PREPARING -> R.string.local_search_preparing
            LocalSearchError.ABI_UNAVAILABLE -> R.string.local_search_update
            LocalSearchError.CANCELLED -> R.string.local_search_cancelled
            LocalSearchError.STORAGE_ERROR -> R.string.local_search_failed
        }
    }
}
