/*
 * Builds a three-section attachment chooser inside a MotionActionSheet: a row of section buttons,
 * a scrolling body with title, hint and a choose button, and a rich-editor button when the policy
 * allows it. Selecting a section swaps the title and hint, marks its button as selected, and saves
 * the old section's scroll position while restoring the new one's. Choose reports the current
 * section index through onSelect, and the rich-editor button reports 3, both through
 * sheet.performAction. A revision counter, bumped on each selection and each real dismissal,
 * cancels pending scroll restores.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.richtext.RichTextAccessPolicy
import com.belmeza.messenger.ui.theme.PulseMetrics

internal class AttachmentSheet(
    context: Context,
    palette: ChatPalette,
    private val onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    animationsEnabled: () -> Boolean
) {
    val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val sections = LinearLayout(context)
    val scroller = ScrollView(context).apply { isFillViewport = false }
    val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val choose = Button(context)
    val sheet = MotionActionSheet(
        context, palette, content, animationsEnabled, scrollChild = scroller
    )
    /**
     * Holds one saved scrollY per section, indexed the same as labels.
     */
    private val offsets = IntArray(3)
    private var selected = 0
    private var revision = 0
    /**
     * Set between a selection and its posted restore. During that time scrollY still belongs to
     * the previous section, so it must not be saved.
     */
    private var restoringScroll = false
    private val title = TextView(context).apply { textSize = 18f; setTextColor(palette.text) }
    private val hint = TextView(context).apply { textSize = 16f; setTextColor(palette.secondaryText) }
    private val labels = intArrayOf(
        R.string.attach_photo_or_video, R.string.attach_audio, R.string.attach_any_file
    )
    private val descriptions = intArrayOf(
        R.string.attachment_sheet_media_hint, R.string.attachment_sheet_audio_hint,
        R.string.attachment_sheet_file_hint
    )

    val isShowing: Boolean get() = sheet.isShowing

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        body.setPadding(padding, padding, padding, padding)
        body.addView(title)
        body.addView(hint, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = padding })
        body.addView(choose, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = padding })
        scroller.addView(body)
        labels.forEachIndexed { index, label ->
            sections.addView(Button(context).apply {
                setText(label)
                isAllCaps = false
                minimumHeight = (PulseMetrics.TOUCH_DP * context.resources.displayMetrics.density).toInt()
                setOnClickListener { selectSection(index) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        content.addView(sections)
        content.addView(scroller, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        if (RichTextAccessPolicy.canUseEditor()) {
            content.addView(Button(context).apply {
                setText(R.string.rich_editor)
                minimumHeight = (PulseMetrics.TOUCH_DP * context.resources.displayMetrics.density).toInt()
                // 3 is one past the section indices and signals the rich editor.
                setOnClickListener { sheet.performAction { onSelect(3) } }
            })
        }
        choose.setText(R.string.attachment_sheet_choose)
        choose.setOnClickListener {
            // The index is read at click time, so the section shown when Choose is pressed is what
            // gets reported.
            val index = selected
            sheet.performAction { onSelect(index) }
        }
        sheet.setOnDismissListener {
            // The listener can fire while the sheet is still showing. Only a real close bumps
            // revision, which drops a pending restore, and calls onDismiss.
            if (!sheet.isShowing) {
                revision++
                onDismiss()
            }
        }
        selectSection(0)
    }

    fun show(anchor: View) {
        // The anchor is only checked for attachment; the sheet places itself.
        if (!anchor.isAttachedToWindow) return
        val wasShowing = sheet.isShowing
        sheet.show()
        // A fresh show reapplies the current section to restore its scroll. Showing again while
        // already open leaves the state alone.
        if (!wasShowing) selectSection(selected)
    }
    fun dismiss() = sheet.dismiss()
    fun dismissImmediately() = sheet.dismissImmediately()
    fun refreshMotionPolicy() = sheet.refreshMotionPolicy()

    fun selectSection(index: Int) {
        // require throws IllegalArgumentException for any index outside 0..2.
        require(index >= 0 && index < 3)
        // Saves the outgoing section's offset. E.g. scroll section 0 to 120 and pick 1, so
        // offsets[0]=120; returning to 0 later scrolls back to 120.
        if (!restoringScroll) offsets[selected] = scroller.scrollY
        selected = index
        title.setText(labels[index])
        hint.setText(descriptions[index])
        for (child in 0 until sections.childCount) {
            sections.getChildAt(child).isSelected = child == index
        }
        val currentRevision = ++revision
        restoringScroll = true
        // Posted so scrolling happens after the new text is laid out. Only the latest selection's
        // restore runs.
        scroller.post {
            if (revision == currentRevision) {
                scroller.scrollTo(0, offsets[index])
                restoringScroll = false
            }
        }
    }
}
