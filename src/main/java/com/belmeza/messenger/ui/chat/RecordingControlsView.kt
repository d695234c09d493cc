/*
 * Shows a voice-recording control bar: a status row with a colored dot, a state label and an m:ss
 * timer, a small bar waveform of recent amplitudes, and pause, cancel and send buttons. The host
 * drives it by calling update on each tick. update recolors and relabels the views and adds a
 * waveform sample only while recording and only when elapsed time has moved forward. reset clears
 * the waveform history and its sample clock so a new recording starts empty. onMeasure switches
 * between one horizontal row and a stacked layout with the buttons below when the width is too
 * small.
 */
package com.belmeza.messenger.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.belmeza.messenger.AccessibleImageButton
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulseMetrics
import com.belmeza.messenger.ui.theme.pulseTouchBackground
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

class RecordingControlsView(
    context: Context,
    private val palette: ChatPalette,
) : LinearLayout(context) {
    /**
     * The click listeners call these lambdas each time, so reassigning them after construction
     * takes effect.
     */
    var onPauseToggle: () -> Unit = {}
    var onCancel: () -> Unit = {}
    var onSend: () -> Unit = {}

    val pauseButton = AccessibleImageButton(context)
    val cancelButton = AccessibleImageButton(context)
    val sendButton = AccessibleImageButton(context)
    private val dot = View(context)
    val timerLabel = TextView(context)
    val statusLabel = TextView(context)
    private val waveform = AmplitudeHistoryView(
        context,
        ColorUtils.blendARGB(palette.secondaryText, palette.accent, 0.7f),
    )
    private val status = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val info = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val actions = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val dotBackground = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    /**
     * Elapsed time of the last appended sample. Starting at -1 lets an update at 0 ms append a
     * sample.
     */
    private var lastSampleTime = -1L

    init {
        gravity = Gravity.CENTER_VERTICAL
        dot.background = dotBackground
        status.addView(
            dot,
            LayoutParams(dp(9), dp(9)).apply { marginEnd = dp(8) },
        )
        statusLabel.textSize = 12f
        statusLabel.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 650, false)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        status.addView(statusLabel)
        timerLabel.textSize = 14f
        timerLabel.fontFeatureSettings = "tnum"
        status.addView(timerLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8)
        })
        info.addView(status, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        info.addView(
            waveform,
            LayoutParams(0, dp(28), 1f).apply {
                marginStart = dp(10)
                marginEnd = dp(10)
            },
        )
        info.minimumHeight = dp(PulseMetrics.TOUCH_DP)

        configure(pauseButton, R.drawable.ic_pulse_pause, palette.accent, palette.selected) {
            onPauseToggle()
        }
        configure(cancelButton, R.drawable.ic_pulse_trash, palette.danger, 0) {
            onCancel()
        }
        configure(sendButton, R.drawable.ic_pulse_send, palette.onAccent, palette.accent) {
            onSend()
        }
        cancelButton.contentDescription = context.getString(R.string.cancel_recording)
        sendButton.contentDescription = context.getString(R.string.send_voice)

        listOf(pauseButton, cancelButton, sendButton).forEach {
            actions.addView(it, LayoutParams(dp(PulseMetrics.TOUCH_DP), dp(PulseMetrics.TOUCH_DP)))
        }
        addView(info, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Sets the initial labels, colors and icon. This also appends a zero sample and leaves
        // lastSampleTime at 0, so a later update at 0 ms adds no sample until reset runs.
        update(paused = false, elapsedMs = 0L, amplitude = 0f)
    }

    fun update(paused: Boolean, elapsedMs: Long, amplitude: Float) {
        val accentColor = if (paused) palette.secondaryText else palette.danger
        dotBackground.setColor(accentColor)
        val statusText = context.getString(
            if (paused) R.string.pause else R.string.recording_state,
        )
        // Text is assigned only when it differs, so repeated ticks in the same state don't reset
        // the text.
        if (statusLabel.text.toString() != statusText) statusLabel.text = statusText
        statusLabel.setTextColor(accentColor)
        timerLabel.setTextColor(accentColor)
        // Negative times clamp to 0. For example 125 400 ms gives 125 s and "2:05". Minutes are
        // not capped at 59, so 3 725 s shows as "62:05".
        val elapsedSeconds = elapsedMs.coerceAtLeast(0L) / 1_000
        val timerText = "%d:%02d".format(Locale.ROOT, elapsedSeconds / 60, elapsedSeconds % 60)
        if (timerLabel.text.toString() != timerText) timerLabel.text = timerText
        pauseButton.setImageResource(if (paused) R.drawable.ic_pulse_play else R.drawable.ic_pulse_pause)
        pauseButton.contentDescription = context.getString(
            if (paused) R.string.resume_recording else R.string.pause_recording,
        )
        waveform.alpha = if (paused) 0.48f else 1f
        // Repeated ticks with the same elapsed time, and ticks while paused, leave the waveform
        // unchanged.
        if (!paused && elapsedMs > lastSampleTime) {
            waveform.append(amplitude)
            lastSampleTime = elapsedMs
        }
    }

    /**
     * Labels and icon keep their current state; only the waveform history and its sample clock are
     * rewound.
     */
    fun reset() {
        lastSampleTime = -1L
        waveform.clear()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures the status row without limits so that timerLabel.measuredWidth is current
        // before it is read below.
        status.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Uses the wider of the two state strings so the stacking threshold doesn't flip when the
        // label changes. The dp(25) covers the 9 dp dot, its 8 dp end margin and the timer's 8 dp
        // start margin.
        val statusWidth = ceil(maxOf(
            statusLabel.paint.measureText(context.getString(R.string.recording_state)),
            statusLabel.paint.measureText(context.getString(R.string.pause)),
        )).toInt() + timerLabel.measuredWidth + dp(25)
        val minimumWidth = statusWidth + dp(212)
        val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Stack the info row above the buttons when everything doesn't fit on one line.
        val shouldStack = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
            available < minimumWidth
        // Layout params are replaced only when the orientation actually changes. Setting
        // layoutParams requests a new layout, so doing it on every measure would start another
        // layout pass each time.
        if (orientation != if (shouldStack) VERTICAL else HORIZONTAL) {
            orientation = if (shouldStack) VERTICAL else HORIZONTAL
            info.layoutParams = if (shouldStack) {
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            } else {
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            }
            (actions.layoutParams as LayoutParams).gravity = Gravity.END
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Tints the icon with a color filter and sets a 2 dp inset background with a 13 dp padding.
     * The cancel button passes 0 as its background color.
     */
    private fun configure(
        button: AccessibleImageButton,
        icon: Int,
        tint: Int,
        background: Int,
        action: () -> Unit,
    ) {
        button.setImageResource(icon)
        button.setColorFilter(tint)
        button.background = InsetDrawable(
            pulseTouchBackground(background, palette.selected, dp(22)),
            dp(2),
        )
        val inset = dp(13)
        button.setPadding(inset, inset, inset, inset)
        button.setOnClickListener { action() }
    }

    /**
     * Rounds to the nearest pixel. For example 9 dp at density 2.625 is 23.625, which becomes 24
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Keeps the last 12 amplitudes in a fixed array and draws them as centered rounded bars,
     * oldest on the left.
     */
    private class AmplitudeHistoryView(
        context: Context,
        color: Int,
    ) : View(context) {
        private val samples = FloatArray(12)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        fun append(amplitude: Float) {
            // Shifts every sample one slot left, dropping the oldest, so the newest always sits in
            // the last slot.
            System.arraycopy(samples, 1, samples, 0, samples.size - 1)
            // NaN and infinite values become 0, and other values are clamped to the range 0..1.
            samples[samples.lastIndex] = amplitude.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
            invalidate()
        }

        fun clear() {
            samples.fill(0f)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val density = resources.displayMetrics.density
            val gap = 3 * density
            val availableWidth = width - gap * (samples.size - 1)
            // Bars share the width left after 11 gaps, capped at 4 dp. For example at density 2
            // and a width of 200 px: the gap is 6, (200 − 66) / 12 ≈ 11.2 is capped to 8, the
            // strip is 66 + 96 = 162, and the first bar starts at (200 − 162) / 2 = 19.
            val barWidth = (availableWidth / samples.size).coerceIn(0f, 4 * density)
            val stripWidth = gap * (samples.size - 1) + barWidth * samples.size
            samples.forEachIndexed { index, level ->
                if (level <= 0f || barWidth <= 0f) return@forEachIndexed
                // Any non-zero level is at least 1 dp tall so it stays visible.
                val barHeight = (height * level).coerceAtLeast(density)
                val left = (width - stripWidth) / 2 + index * (barWidth + gap)
                val top = (height - barHeight) / 2
                canvas.drawRoundRect(
                    left,
                    top,
                    left + barWidth,
                    top + barHeight,
                    gap,
                    gap,
                    paint,
                )
            }
        }
    }
}
