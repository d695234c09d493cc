/*
 * Turns a RichMessageContent into a vertical stack of child views, using its text plus JSON arrays
 * of blocks and entities that address the text by UTF-16 offset and length. bind clears old state
 * and calls render, which builds one label per block or a scrollable grid per table. label cuts
 * out the range, masks spoilers and adds inline spans. A one-element BooleanArray holds the
 * spoiler-revealed flag shared by every label; revealing re-renders the whole view. Link entities
 * become buttons behind a confirmation dialog kept in linkDialog.
 */
package com.belmeza.messenger.ui.richtext

import android.app.AlertDialog
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.settings.BrowserLinkPolicy
import com.belmeza.messenger.ui.theme.PulsePalette
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class RichMessageView(context: Context) : LinearLayout(context) {
    /**
     * At most one confirmation dialog is tracked here; it is replaced on each link tap, dismissed
     * on rebind and cleared on detach.
     */
    private var linkDialog: AlertDialog? = null
    init { orientation = VERTICAL }
    fun bind(content: RichMessageContent, palette: PulsePalette, openUrl: (String) -> Unit) {
        content.validate()
        linkDialog?.dismiss()
        removeAllViews()
        // The fresh BooleanArray is a mutable box, so the reveal button's listener can set it and
        // the re-render reads the new value; every bind starts with spoilers hidden.
        render(this, content, palette, BooleanArray(1), openUrl)
    }
    private fun render(view: RichMessageView, content: RichMessageContent, palette: PulsePalette, revealed: BooleanArray, openUrl: (String) -> Unit) {
        // Needed because render is called again on the same view when a spoiler is revealed.
        view.removeAllViews()
        val spoilers = (0 until content.entities.length()).map { content.entities.getJSONObject(it) }.filter { it.getString("kind") == "spoiler" }
        // With no blocks, the whole text becomes one label from 0 to text.length.
        if (content.blocks.length() == 0) view.addView(label(view, content, revealed, spoilers, palette, 0, content.text.length))
        for (index in 0 until content.blocks.length()) {
            val block = content.blocks.getJSONObject(index)
            // Offsets count UTF-16 units, the same units as Kotlin String indices used by
            // substring in label; offset 4 with length 3 gives the range 4 until 7.
            val start = block.getInt("offset_utf16")
            val end = start + block.getInt("length_utf16")
            if (block.getString("kind") == "table") {
                val rows = block.getJSONArray("rows")
                val table = LinearLayout(context).apply { orientation = VERTICAL }
                for (rowIndex in 0 until rows.length()) {
                    val rowView = LinearLayout(context).apply { orientation = HORIZONTAL }
                    val row = rows.getJSONArray(rowIndex)
                    for (cellIndex in 0 until row.length()) {
                        val cell = row.getJSONObject(cellIndex)
                        // Each cell addresses its own range in content.text; this start shadows
                        // the block's start.
                        val start = cell.getInt("offset_utf16")
                        rowView.addView(label(view, content, revealed, spoilers, palette, start, start + cell.getInt("length_utf16")).apply {
                            // Row and cell numbers are 1-based, and the cell's text, masked if
                            // spoilers are hidden, is appended.
                            contentDescription = context.getString(R.string.rich_table_cell, rowIndex + 1, cellIndex + 1) + ": $text"
                            setPadding(dp(8), dp(8), dp(8), dp(8))
                        }, LinearLayout.LayoutParams(dp(160), LinearLayout.LayoutParams.WRAP_CONTENT))
                    }
                    table.addView(rowView)
                }
                // Cells have a fixed width of 160dp, so wide tables sit in a horizontal scroller,
                // with a hint line above it.
                view.addView(TextView(context).apply { setText(R.string.rich_table_scroll); setTextColor(palette.muted) })
                view.addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = true; isScrollbarFadingEnabled = false; addView(table) })
                // Tables skip the kind-based styling and the quote button below.
                continue
            }
            val text = label(view, content, revealed, spoilers, palette, start, end, block.getString("kind") == "code_block")
            // A heading of level 1 gets 24sp and level 3 gets 22sp. A list item gets a "3. " or
            // bullet prefix through TextUtils.concat, which keeps the existing spans, and is
            // indented depth × 12dp. Quotes are clipped to 3 lines. A code block's language label
            // is added before the block because addView(text) follows.
            when (block.getString("kind")) {
                "heading" -> { text.textSize = (25 - block.getInt("level")).toFloat(); text.setTypeface(text.typeface, android.graphics.Typeface.BOLD); ViewCompat.setAccessibilityHeading(text, true) }
                "list_item" -> { text.text = TextUtils.concat(if (block.getBoolean("ordered")) "${block.getInt("index")}. " else "• ", text.text); text.setPaddingRelative(dp(block.getInt("depth") * 12), 0, 0, 0) }
                "quote" -> { text.setPaddingRelative(dp(12), dp(4), dp(4), dp(4)); text.setBackgroundColor(palette.accentSoft); text.maxLines = 3 }
                "code_block" -> { text.setBackgroundColor(palette.surface); text.setPadding(dp(8), dp(8), dp(8), dp(8)); if (!block.optString("language").isNullOrBlank() && !block.isNull("language")) view.addView(TextView(context).apply { this.text = block.getString("language"); setTextColor(palette.muted) }) }
            }
            view.addView(text)
            // Each quote gets its own button whose captured expanded flag toggles between 3 lines
            // and unlimited.
            if (block.getString("kind") == "quote") view.addView(Button(context).apply {
                setText(R.string.rich_expand_quote); var expanded = false
                setOnClickListener { expanded = !expanded; text.maxLines = if (expanded) Int.MAX_VALUE else 3; setText(if (expanded) R.string.rich_collapse_quote else R.string.rich_expand_quote) }
            })
        }
        // This button is shown only while spoilers exist and are hidden; after the re-render,
        // revealed[0] is true, so the button is left out and the text is unmasked.
        if (spoilers.isNotEmpty() && !revealed[0]) view.addView(Button(context).apply { setText(R.string.rich_reveal_spoiler); setOnClickListener { revealed[0] = true; render(view, content, palette, revealed, openUrl) } })
        for (index in 0 until content.entities.length()) {
            val entity = content.entities.getJSONObject(index)
            if (entity.getString("kind") == "link") {
                // The overlap test below treats both ranges as half-open, so a spoiler that ends
                // exactly at start does not hide the link.
                val start = entity.getInt("offset_utf16"); val end = start + entity.getInt("length_utf16")
                // Links inside a hidden spoiler get no button until the spoiler is revealed.
                if (!revealed[0] && spoilers.any { it.getInt("offset_utf16") < end && it.getInt("offset_utf16") + it.getInt("length_utf16") > start }) continue
                val target = entity.getString("url")
                // Links that BrowserLinkPolicy rejects get no button, though label still
                // underlines their text.
                if (!BrowserLinkPolicy.isAllowed(target)) continue
                // openUrl runs only from the dialog's positive button, and any earlier dialog is
                // dismissed first.
                view.addView(Button(context).apply { text = context.getString(R.string.markdown_open_link, target); isAllCaps = false; setOnClickListener { linkDialog?.dismiss(); linkDialog = AlertDialog.Builder(context).setTitle(R.string.markdown_link_confirmation).setMessage(target).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.markdown_open) { _, _ -> openUrl(target) }.show() } })
            }
        }
    }
    /**
     * The range must satisfy 0 ≤ start ≤ end ≤ text.length, or substring throws.
     */
    private fun label(view: RichMessageView, content: RichMessageContent, revealed: BooleanArray, spoilers: List<JSONObject>, palette: PulsePalette, start: Int, end: Int, monospace: Boolean = false): TextView {
        val context = view.context
        val visible = StringBuilder(content.text.substring(start, end))
        // Spoilered text is masked with bullets until revealed.
        if (!revealed[0]) spoilers.forEach { val a = max(start, it.getInt("offset_utf16")); val b = min(end, it.getInt("offset_utf16") + it.getInt("length_utf16")); if (b > a) visible.replace(a - start, b - start, "•".repeat(b - a)) }
        val spannable = SpannableString(visible)
        // Each entity is clipped to this label. An entity at 2..6 in a label spanning 4..10 gives
        // a=4, b=6, so the span covers 0..2. Masking swaps characters one for one, so these
        // offsets stay valid. Both link and underline use UnderlineSpan, and other kinds, such as
        // spoiler, add no span.
        for (index in 0 until content.entities.length()) { val entity = content.entities.getJSONObject(index); val a = max(start, entity.getInt("offset_utf16")); val b = min(end, entity.getInt("offset_utf16") + entity.getInt("length_utf16")); if (a < b) when (entity.getString("kind")) { "bold" -> spannable.setSpan(StyleSpan(android.graphics.Typeface.BOLD), a - start, b - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); "italic" -> spannable.setSpan(StyleSpan(android.graphics.Typeface.ITALIC), a - start, b - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); "code" -> spannable.setSpan(TypefaceSpan("monospace"), a - start, b - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); "strike" -> spannable.setSpan(StrikethroughSpan(), a - start, b - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); "underline" -> spannable.setSpan(UnderlineSpan(), a - start, b - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); "link" -> spannable.setSpan(UnderlineSpan(), a - start, b - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } }
        return TextView(context).apply { text = spannable; textSize = 16f; setTextColor(palette.text); if (monospace) typeface = android.graphics.Typeface.MONOSPACE; textDirection = View.TEXT_DIRECTION_FIRST_STRONG; setTextIsSelectable(true); layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) }
    }
    /**
     * Dismissing here keeps the dialog from outliving the view.
     */
    override fun onDetachedFromWindow() { linkDialog?.dismiss(); linkDialog = null; super.onDetachedFromWindow() }
    /**
     * Rounds to the nearest pixel: 8dp at density 2.75 gives 22 + 0.5, which truncates to 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
