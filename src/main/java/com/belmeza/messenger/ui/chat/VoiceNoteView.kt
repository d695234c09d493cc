/*
 * Builds one chat bubble for a voice note: a row with a play button, a seekable waveform over a
 * label-and-timer line and a round speed button, then a playback status line, a transcription
 * button, a transcription status line, the transcript and message metadata. The view holds no
 * player; the caller drives it by installing listeners and pushing state through setProgress,
 * setDuration, resetProgress, setPlaying, showPlaybackLoading and renderTranscription. durationMs
 * links the timer to seeking, because waveform seek ratios are turned back into milliseconds with
 * it. playbackLoading decides whether setProgress and the speed listener may enable controls. Chat
 * appearance changes re-size the transcript and rebuild the bubble background unless the view is
 * selected.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.AppearancePreferences
import com.belmeza.messenger.ui.theme.PulseMetrics
import com.belmeza.messenger.ui.theme.applyMessageTextSize
import com.belmeza.messenger.ui.theme.observeChatAppearance
import com.belmeza.messenger.ui.theme.pulseAccentBackground
import com.belmeza.messenger.ui.theme.pulseTouchBackground
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

internal class VoiceNoteView(
    context: Context,
    waveform: IntArray,
    private val presentation: MessagePresentation,
    private val position: GroupPosition,
    private val palette: ChatPalette
) : LinearLayout(context) {
    /**
     * Last total set by setProgress or setDuration; the seek callback multiplies by it, so a seek
     * before any duration is known gives 0 ms.
     */
    private var durationMs: Long = 0L
    private val playButton = ImageButton(context)
    /**
     * The second color sits 62% of the way from the secondary text color toward the accent.
     */
    private val waveformView = SeekableWaveformView(context, waveform, palette.accent, ColorUtils.blendARGB(palette.secondaryText, palette.accent, 0.62f))
    private val timer = TextView(context)
    private val voiceLabel = TextView(context)
    private val speedButton = Button(context)
    /**
     * After setSpeed this is only ever 1, 1.5 or 2; the speed click handler reads it to pick the
     * next step.
     */
    private var speed = 1f
    private val playbackState = TextView(context)
    private val transcriptButton = TextView(context)
    private val transcript = TextView(context)
    private val loading = TextView(context)
    /**
     * Texts re-sized when the chat appearance changes; only the transcript is added.
     */
    private val sizedTexts = mutableListOf<TextView>()
    /**
     * Loaded once here and then replaced by the appearance observer; radiusDp shapes the
     * background and textSp sizes the transcript.
     */
    private var appearance = AppearancePreferences(context).load()

    /**
     * Mirrors the last state passed to renderTranscription.
     */
    var transcriptionState: VoiceTranscriptionState = VoiceTranscriptionState.Missing
        private set

    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(8), dp(10), dp(7))
        minimumWidth = dp(250)
        background = groupedBackground(position)
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        playButton.setImageResource(R.drawable.ic_pulse_play)
        playButton.setColorFilter(palette.onAccent)
        playButton.contentDescription = context.getString(R.string.play_voice)
        // The accent circle is inset 2dp inside the touch-sized button box.
        playButton.background = InsetDrawable(pulseAccentBackground(dp(22).toFloat()), dp(2))
        playButton.setPadding(dp(13), dp(13), dp(13), dp(13))
        row.addView(playButton, LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)))
        val waveformColumn = LinearLayout(context).apply { orientation = VERTICAL }
        waveformColumn.addView(waveformView, LayoutParams(MATCH_PARENT, dp(48)))
        timer.textSize = 11f
        timer.setTextColor(if (presentation.own) palette.outgoingMetadata else palette.incomingMetadata)
        timer.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        timer.textDirection = View.TEXT_DIRECTION_LTR
        timer.fontFeatureSettings = "tnum"
        timer.text = formatTime(0)
        timer.includeFontPadding = false
        voiceLabel.setText(R.string.voice_message_reply_preview)
        voiceLabel.textSize = 11f
        voiceLabel.setTextColor(palette.accent)
        voiceLabel.includeFontPadding = false
        // API 28 and later accept a numeric weight of 650; older versions fall back to plain bold.
        voiceLabel.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, 650, false) else Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val meta = object : LinearLayout(context) {
            // Stacks the label above the timer when both don't fit on one line.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Example at density 2: label 80px plus timer 40px plus 8px gives 128px, so a
                // 120px width switches to the stacked layout.
                val needed = voiceLabel.paint.measureText(voiceLabel.text.toString()) + timer.paint.measureText(timer.text.toString()) + dp(4)
                val available = MeasureSpec.getSize(widthMeasureSpec).toFloat()
                val vertical = needed > available
                // Layout params are replaced only when the orientation actually changes, not on
                // every measure pass.
                if (orientation != if (vertical) VERTICAL else HORIZONTAL) {
                    orientation = if (vertical) VERTICAL else HORIZONTAL
                    voiceLabel.layoutParams = if (vertical) LayoutParams(MATCH_PARENT, WRAP_CONTENT) else LayoutParams(0, WRAP_CONTENT, 1f)
                    val timerParams = timer.layoutParams as LayoutParams
                    timerParams.gravity = if (vertical) Gravity.END else Gravity.NO_GRAVITY
                }
                // Applied on every pass, so the START gravity set earlier never survives the first
                // measure.
                timer.gravity = Gravity.END
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(voiceLabel, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(timer, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        waveformColumn.addView(meta, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
        row.addView(
            waveformColumn,
            LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = dp(10)
                marginEnd = dp(10)
            }
        )
        speedButton.isAllCaps = false
        speedButton.textSize = 12f
        speedButton.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, 750, false) else Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        speedButton.fontFeatureSettings = "tnum"
        speedButton.textDirection = View.TEXT_DIRECTION_LTR
        speedButton.gravity = Gravity.CENTER
        speedButton.setTextColor(palette.accent)
        speedButton.includeFontPadding = false
        speedButton.background = InsetDrawable(pulseTouchBackground(palette.selected, palette.selected, dp(22)), dp(2))
        // Padding and minimum sizes are cleared so the button's size comes only from the layout
        // params that setSpeed assigns.
        speedButton.setPadding(0, 0, 0, 0)
        speedButton.minWidth = 0
        speedButton.minHeight = 0
        // Stays disabled until setOnSpeedClick installs a listener.
        speedButton.isEnabled = false
        row.addView(speedButton, LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)))
        addView(row, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Runs after the button is added to the row, because setSpeed reads its layoutParams width
        // and height.
        setSpeed(1f)
        playbackState.visibility = GONE
        playbackState.textSize = 12f
        playbackState.setPaddingRelative(dp(8), dp(8), dp(4), 0)
        // A polite live region lets accessibility services announce loading and error text as it
        // changes.
        playbackState.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(playbackState)
        transcriptButton.text = context.getString(R.string.transcription_short_label)
        transcriptButton.gravity = Gravity.CENTER
        transcriptButton.textSize = 13f
        transcriptButton.setTextColor(palette.accent)
        transcriptButton.contentDescription = context.getString(R.string.transcribe_voice)
        transcriptButton.minimumHeight = dp(PulseMetrics.TOUCH_DP)
        transcriptButton.minimumWidth = dp(PulseMetrics.TOUCH_DP)
        transcriptButton.isFocusable = true
        transcriptButton.setPadding(dp(8), dp(4), dp(8), dp(4))
        transcriptButton.background = pulseTouchBackground(palette.raised, palette.selected, dp(24))
        addView(transcriptButton, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        loading.visibility = GONE
        loading.textSize = 12f
        loading.setTextColor(palette.secondaryText)
        loading.setPaddingRelative(dp(8), dp(8), dp(4), 0)
        loading.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(loading)
        transcript.visibility = GONE
        transcript.applyMessageTextSize(appearance.textSp)
        sizedTexts += transcript
        transcript.setTextColor(palette.text)
        transcript.setPaddingRelative(dp(8), dp(8), dp(4), 0)
        addView(transcript)
        val metadata = MessageMetadataView(context, presentation, if (presentation.own) palette.outgoingMetadata else palette.incomingMetadata)
        addView(metadata, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
        contentDescription = context.getString(R.string.voice_message_accessibility, MessageMetadataFormatter.format(context, presentation).accessibilityLabel)
        // Sets the initial status text and hides the empty transcript.
        renderTranscription(VoiceTranscriptionState.Missing)
        // The background is rebuilt only when not selected, so the selection highlight survives an
        // appearance change.
        observeChatAppearance {
            appearance = it
            sizedTexts.forEach { text -> text.applyMessageTextSize(it.textSp) }
            if (!isSelected) {
                background = groupedBackground(position)
            }
        }
    }

    fun setOnSeek(listener: (Long) -> Boolean) {
        // Example: a ratio of 0.25 with a 60000 ms duration seeks to 15000 ms; the listener's
        // Boolean goes back to the waveform.
        waveformView.onSeek = { ratio -> listener((ratio * durationMs).toLong()) }
    }

    fun setOnPlayClick(listener: OnClickListener) {
        playButton.setOnClickListener(listener)
    }

    fun setOnTranscriptClick(listener: OnClickListener) {
        transcriptButton.setOnClickListener(listener)
    }

    fun setOnSpeedClick(listener: (Float) -> Unit) {
        // Enabled only if playback is not loading at the moment the listener is installed.
        speedButton.isEnabled = !playbackLoading
        speedButton.setOnClickListener {
            // The next speed is derived from the current one but not applied here; the caller must
            // call setSpeed for the label and cycle to advance.
            // Cycle is 1× → 1.5× → 2× → 1×; any other stored value restarts at 1×.
            val next = when (speed) {
                1f -> 1.5f
                1.5f -> 2f
                else -> 1f
            }
            listener(next)
        }
    }

    fun setSpeed(value: Float) {
        // Any other value is stored as 1.
        speed = when (value) {
            1f, 1.5f, 2f -> value
            else -> 1f
        }
        // 1.5 keeps its decimal; the others use toInt, giving "1×" or "2×".
        val label = if (speed == 1.5f) "1.5×" else "${speed.toInt()}×"
        speedButton.text = label
        speedButton.contentDescription = context.getString(R.string.playback_speed_value, label)
        // The diameter fits the widest of the three labels plus 16dp, so the button keeps one size
        // as the speed cycles, and never drops below the touch target.
        val maximumLabelWidth = listOf("1×", "1.5×", "2×").maxOf { speedButton.paint.measureText(it) }
        val diameter = max(dp(PulseMetrics.TOUCH_DP), ceil(maximumLabelWidth).toInt() + dp(16))
        // An unchanged diameter returns early, so repeat calls only update the text and
        // description.
        if (speedButton.layoutParams.width == diameter && speedButton.layoutParams.height == diameter) {
            return
        }
        speedButton.layoutParams = LayoutParams(diameter, diameter)
        speedButton.background = InsetDrawable(
            pulseTouchBackground(palette.selected, palette.selected, (diameter - dp(4)) / 2),
            dp(2)
        )
        speedButton.setPadding(0, 0, 0, 0)
    }

    /**
     * Set by showPlaybackLoading; while true, setProgress keeps the waveform disabled and the
     * speed button stays off.
     */
    private var playbackLoading = false

    fun showPlaybackLoading(value: Boolean) {
        playbackLoading = value
        // Only disables the waveform; it is enabled again by the next setProgress with a positive
        // total.
        if (value) waveformView.isEnabled = false
        playButton.isEnabled = !value
        // Re-enabled only if a speed listener has been installed.
        speedButton.isEnabled = !value && speedButton.hasOnClickListeners()
        if (value) {
            playbackState.setText(R.string.loading)
            playbackState.setTextColor(palette.secondaryText)
            playbackState.visibility = VISIBLE
        } else {
            playbackState.visibility = GONE
        }
    }

    fun showPlaybackError(value: String?) {
        // Clears the loading state first; a null or blank message stops here, which leaves the
        // status line hidden.
        showPlaybackLoading(false)
        if (value.isNullOrBlank()) return
        // An error disables seeking, resets the icon to play and shows the message in the danger
        // color.
        waveformView.isEnabled = false
        setPlaying(false)
        playbackState.text = value
        playbackState.setTextColor(palette.danger)
        playbackState.visibility = VISIBLE
    }

    fun clearPlaybackState() = showPlaybackLoading(false)

    fun setPlaying(value: Boolean) {
        playButton.setImageResource(if (value) R.drawable.ic_pulse_pause else R.drawable.ic_pulse_play)
        playButton.contentDescription = context.getString(if (value) R.string.pause_voice else R.string.play_voice)
    }

    fun setProgress(positionMs: Long, totalMs: Long) {
        durationMs = totalMs
        waveformView.durationMs = totalMs
        // A zero or negative total keeps seeking off, and so does loading.
        waveformView.isEnabled = totalMs > 0L && !playbackLoading
        // Example: 30000 of 120000 ms gives 0.25; a position past the end is clamped to 1.
        waveformView.progress = if (totalMs > 0L) (positionMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
        timer.text = context.getString(
            R.string.voice_timeline,
            formatTime(positionMs),
            formatTime(totalMs)
        )
    }

    fun setDuration(value: Long) {
        // Negative values are clamped to 0; the timer shows only the total.
        durationMs = value.coerceAtLeast(0)
        timer.text = formatTime(durationMs)
    }

    /**
     * Returns to the idle look: play icon, empty waveform, total duration, and seeking off until
     * the next setProgress.
     */
    fun resetProgress() {
        waveformView.isEnabled = false
        setPlaying(false)
        waveformView.progress = 0f
        timer.text = formatTime(durationMs)
    }

    fun showTranscript(value: String) {
        // Blank text is treated as a failed transcription.
        renderTranscription(value.takeIf { it.isNotBlank() }?.let(VoiceTranscriptionState::Text) ?: VoiceTranscriptionState.Failed)
    }

    fun showTranscriptionProgress(value: String) {
        renderTranscription(VoiceTranscriptionState.Processing)
    }

    fun showTranscriptionError(value: String) {
        renderTranscription(VoiceTranscriptionState.Failed)
    }

    fun renderTranscription(state: VoiceTranscriptionState) {
        transcriptionState = state
        // Only the Text state carries content, so the transcript and the status line are never
        // visible together.
        val text = (state as? VoiceTranscriptionState.Text)?.value
        transcript.text = text.orEmpty()
        transcript.visibility = if (text != null) VISIBLE else GONE
        loading.text = when (state) {
            VoiceTranscriptionState.Missing -> context.getString(R.string.transcription_missing)
            is VoiceTranscriptionState.Downloading -> context.getString(R.string.asr_downloading, state.percent.coerceIn(0, 100))
            VoiceTranscriptionState.Processing -> context.getString(R.string.transcription_local_processing)
            VoiceTranscriptionState.Denied -> context.getString(R.string.transcription_denied)
            VoiceTranscriptionState.Failed -> context.getString(R.string.transcription_failed)
            is VoiceTranscriptionState.Text -> ""
        }
        loading.visibility = if (text == null) VISIBLE else GONE
        // The button is disabled while work is in progress; the 0.5 alpha shows that.
        transcriptButton.isEnabled =
            state !is VoiceTranscriptionState.Processing &&
            state !is VoiceTranscriptionState.Downloading
        transcriptButton.alpha = if (transcriptButton.isEnabled) 1f else 0.5f
        transcript.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // While selected, a flat fill with 18dp corners replaces the grouped bubble shape.
        background = if (selected) GradientDrawable().apply {
            setColor(palette.selected)
            cornerRadius = dp(18).toFloat()
        } else groupedBackground(position)
    }

    private fun groupedBackground(position: GroupPosition): GradientDrawable {
        // Corners depend on the position in the group, ownership and the radius preference;
        // passing the RTL flag mirrors them for right-to-left layouts.
        val corners = ChatGrouping.corners(position, presentation.own, appearance.radiusDp)
        return GradientDrawable().apply {
            setColor(if (presentation.own) palette.outgoing else palette.incoming)
            cornerRadii = corners.physicalRadii(resources.displayMetrics.density, layoutDirection == View.LAYOUT_DIRECTION_RTL)
        }
    }

    private fun formatTime(milliseconds: Long): String {
        // Example: 125400 ms gives 125 s, shown as "2:05"; negatives show "0:00"; minutes do not
        // roll into hours, so 3725 s is "62:05".
        val seconds = milliseconds.coerceAtLeast(0L) / 1000L
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        return "%d:%02d".format(Locale.ROOT, seconds / 60L, seconds % 60L)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilt on attach, when the layout direction used for the corners has been resolved.
        if (!isSelected) background = groupedBackground(position)
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // Before attach, the rebuild is left to onAttachedToWindow.
        if (isAttachedToWindow && !isSelected) background = groupedBackground(position)
    }

    /**
     * Truncates toward zero: 7dp at density 1.5 gives 10.5, stored as 10px.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
