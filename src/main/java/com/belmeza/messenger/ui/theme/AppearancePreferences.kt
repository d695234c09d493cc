package com.belmeza.messenger.ui.theme

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/** The message appearance chosen in chat settings: body text size in sp and bubble radius in dp. */
data class MessageAppearance(
    val textSp: Float = PulseMetrics.BODY_SP,
    val radiusDp: Float = PulseMetrics.BUBBLE_RADIUS_DP.toFloat(),
)

/** Keeps the message appearance; every save is noticed by the views that observe it. */
class AppearancePreferences(context: Context) {
    /**
     * Public so observeChatAppearance can register on this same file. MODE_PRIVATE keeps it to
     * this app.
     */
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("chat_appearance", Context.MODE_PRIVATE)

    /**
     * Values are clamped on read as well as on save, so a stored out-of-range value still yields
     * 12..24 sp and 6..28 dp. Missing keys give the body defaults.
     */
    fun load(): MessageAppearance = MessageAppearance(
        preferences.getFloat(TEXT_SP, PulseMetrics.BODY_SP).coerceIn(MIN_TEXT_SP, MAX_TEXT_SP),
        preferences.getFloat(RADIUS_DP, PulseMetrics.BUBBLE_RADIUS_DP.toFloat()).coerceIn(MIN_RADIUS_DP, MAX_RADIUS_DP),
    )

    fun save(appearance: MessageAppearance) {
        // apply() updates memory at once and writes to disk later, so a load right after sees the
        // new values.
        preferences.edit()
            .putFloat(TEXT_SP, appearance.textSp.coerceIn(MIN_TEXT_SP, MAX_TEXT_SP))
            .putFloat(RADIUS_DP, appearance.radiusDp.coerceIn(MIN_RADIUS_DP, MAX_RADIUS_DP))
            .apply()
    }

    companion object {
        const val MIN_TEXT_SP = 12f
        const val MAX_TEXT_SP = 24f
        const val MIN_RADIUS_DP = 6f
        const val MAX_RADIUS_DP = 28f
        private const val TEXT_SP = "text_sp"
        private const val RADIUS_DP = "radius_dp"
    }
}

/** Sets a message text's size, with the body's line height (1.55 times the size). */
fun TextView.applyMessageTextSize(sp: Float) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
    // TextView's lineHeight setter exists only from API 28; older devices keep the default
    // spacing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // With the 1.55 ratio, 20 sp text gets a 31 sp line height, converted to whole pixels.
        lineHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp * PulseMetrics.BODY_LINE_HEIGHT_SP / PulseMetrics.BODY_SP,
            resources.displayMetrics,
        ).toInt()
    }
}

/**
 * Calls [block] with the new appearance whenever it changes while this view is attached; a change
 * made while it was detached is delivered when it attaches again.
 */
fun View.observeChatAppearance(block: (MessageAppearance) -> Unit) {
    val store = AppearancePreferences(context)
    // The baseline is the current value, so block is not called for the appearance already
    // showing. Callers apply that one themselves.
    var delivered = store.load()
    fun deliver() {
        val current = store.load()
        // A save changes two keys, so the listener fires twice. The second call finds nothing new
        // and returns.
        if (current == delivered) return
        delivered = current
        block(current)
    }
    // SharedPreferences keeps its listeners weakly; this view holds the listener through the
    // attach listener below.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> if (isAttachedToWindow) deliver() }
    val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            store.preferences.registerOnSharedPreferenceChangeListener(listener)
            deliver()
        }

        override fun onViewDetachedFromWindow(view: View) {
            store.preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    addOnAttachStateChangeListener(attachListener)
    // An already attached view gets no attach callback, so registration runs here.
    if (isAttachedToWindow) attachListener.onViewAttachedToWindow(this)
}
