/*
 * Builds the inline editor for a message as a vertical stack: a heading, a multi-line text field,
 * a status line, a cancel and save row, and a review button that starts hidden. The widgets are
 * public so a host can read the text and attach click handlers, since this class sets none. Text
 * edits and cursor moves both call the single onChanged callback, which lets the host track the
 * draft text and selection. hasComposingText lets the host check whether the keyboard still holds
 * unfinished input.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.inputmethod.BaseInputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulseMetrics
import com.belmeza.messenger.ui.theme.pulseTouchBackground

internal class InlineMessageEditView(
    context: Context,
    palette: ChatPalette,
) : LinearLayout(context) {
    /**
     * Subclassed so that selection moves, not just text edits, reach onChanged. onChanged is
     * declared after input, so it can still be null while input is being built; the safe call
     * covers that.
     */
    val input = object : EditText(context) {
        override fun onSelectionChanged(start: Int, end: Int) {
            super.onSelectionChanged(start, end)
            onChanged?.invoke()
        }
    }
    val status = TextView(context)
    val save = Button(context)
    val cancel = Button(context)
    val review = Button(context)
    /**
     * The only listener, run after every text change and every selection change. When it is null,
     * no one is notified.
     */
    var onChanged: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density

        // Converts dp to pixels by truncating, so 6 dp at density 2.75 is 16.5, which becomes 16
        // px.
        fun dp(value: Int): Int = (value * density).toInt()
        setPadding(dp(8), dp(4), dp(8), dp(4))

        addView(
            TextView(context).apply {
                setText(R.string.edit_message)
                textSize = 14f
                setTextColor(palette.accent)
                // Marked as a heading so screen readers can jump straight to the start of the
                // editor.
                ViewCompat.setAccessibilityHeading(this, true)
            },
        )
        input.apply {
            // Giving the EditText an id lets Android save and restore its text and selection when
            // the view is recreated.
            id = R.id.inline_edit_input
            minLines = 1
            // The field grows from one line up to five and scrolls its content after that.
            maxLines = 5
            gravity = Gravity.TOP or Gravity.START
            // The multi-line flag makes Enter insert a newline instead of firing an editor action,
            // and the caps flag asks the keyboard to capitalise each sentence.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            contentDescription = context.getString(R.string.message_edit_text)
            setTextColor(palette.text)
            textSize = 16f
            setPadding(dp(6), dp(8), dp(6), dp(8))
            background = pulseTouchBackground(palette.raised, palette.selected, dp(12))
            addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        value: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) = Unit

                    override fun onTextChanged(
                        value: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) = Unit

                    // Only the after-change hook notifies, so the host sees the finished text once
                    // per edit.
                    override fun afterTextChanged(value: Editable?) {
                        onChanged?.invoke()
                    }
                },
            )
        }
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        status.apply {
            textSize = 13f
            setTextColor(palette.secondaryText)
            // A polite live region makes screen readers announce new status text once current
            // speech ends, without interrupting it.
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        }
        addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val actions = LinearLayout(context)
        // Cancel is added before save, so it sits at the start. A zero width with weight 1 splits
        // the row evenly between the two buttons.
        listOf(cancel to R.string.cancel, save to R.string.save).forEach { (button, label) ->
            button.apply {
                setText(label)
                isAllCaps = false
                minHeight = dp(PulseMetrics.TOUCH_DP)
                setTextColor(palette.accent)
                background = pulseTouchBackground(0, palette.selected, dp(12))
            }
            actions.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        cancel.id = R.id.inline_edit_cancel
        save.id = R.id.inline_edit_save
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        review.apply {
            id = R.id.inline_edit_review
            setText(R.string.message_edit_review)
            isAllCaps = false
            minHeight = dp(PulseMetrics.TOUCH_DP)
            setTextColor(palette.accent)
            background = pulseTouchBackground(0, palette.selected, dp(12))
            // Starts out taking no space. Nothing in this class makes it visible, so the host must
            // change its visibility.
            visibility = GONE
        }
        addView(review, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * BaseInputConnection returns -1 when there is no composing span, so a non-negative start or
     * end means the keyboard still holds text it has not committed, such as a word under
     * suggestion.
     */
    fun hasComposingText(): Boolean {
        val text = input.text
        return BaseInputConnection.getComposingSpanStart(text) >= 0 ||
            BaseInputConnection.getComposingSpanEnd(text) >= 0
    }
}
