/*
 * Builds the chat settings dialogs as extensions on MainActivity: a top-level list opens a theme
 * chooser, a message appearance editor or a wallpaper editor. A theme change is saved through
 * sessionStore and recreates the activity. The appearance and wallpaper editors each keep a local
 * mutable choice. Every control replaces that choice with a copy and then calls a local show()
 * that redraws the preview from it. Nothing is stored until the positive button. The wallpaper
 * editor also installs the activity's onWallpaperPhoto callback for the photo picker's result and
 * clears it when its dialog is dismissed.
 */
package com.belmeza.messenger

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.ui.chat.ChatGrouping
import com.belmeza.messenger.ui.chat.ConversationPresentation
import com.belmeza.messenger.ui.chat.GroupPosition
import com.belmeza.messenger.ui.theme.AppearancePreferences
import com.belmeza.messenger.ui.theme.CustomWallpaperDrawable
import com.belmeza.messenger.ui.theme.ThemeMode
import com.belmeza.messenger.ui.theme.WallpaperChoice
import com.belmeza.messenger.ui.theme.WallpaperStore
import com.belmeza.messenger.ui.theme.applyMessageTextSize
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The colours offered for a pattern, a plain wallpaper or a photo's tint; the first is the stored default. */
private val WALLPAPER_COLORS = intArrayOf(
    0xFF385362.toInt(), 0xFF2F5D50.toInt(), 0xFF5A3D6E.toInt(), 0xFF7A4E2D.toInt(), 0xFF264B73.toInt(), 0xFF6E2F3C.toInt(),
)

/** Settings → chat settings: the app theme, the message appearance and the chat wallpaper. */
internal fun MainActivity.showChatSettings() {
    // The order of these labels is the order of the indices in the when below, so an added entry
    // needs both lists changed.
    val items = listOf(R.string.app_theme, R.string.appearance_title, R.string.wallpaper_title).map { getString(it) }
    dialog()
        .setTitle(R.string.chat_settings)
        .setItems(items.toTypedArray()) { _, which ->
            when (which) {
                0 -> showThemeChoice()
                1 -> showAppearanceSettings()
                else -> showWallpaperSettings()
            }
        }
        .show()
}

/** System, light or dark, kept by SessionStore. */
private fun MainActivity.showThemeChoice() {
    // The labels are matched to ThemeMode.entries by position, both for the preselected row and
    // for mapping the tapped row back to a mode, so the two must keep the same order.
    val modes = ThemeMode.entries
    val labels = listOf(R.string.theme_system, R.string.theme_light, R.string.theme_dark).map { getString(it) }
    dialog()
        .setTitle(R.string.app_theme)
        .setSingleChoiceItems(labels.toTypedArray(), modes.indexOf(themeMode)) { dialog, which ->
            dialog.dismiss()
            // Picking the mode already in use only closes the dialog and skips the recreate.
            if (modes[which] == themeMode) return@setSingleChoiceItems
            // Stored as the lowercase enum name, e.g. a mode named DARK is saved as "dark".
            sessionStore.saveThemeMode(modes[which].name.lowercase())
            // Compose and the View screens take their colours when they are built: the activity is
            // built again, its routes kept.
            recreate()
        }
        .show()
}

/** A labelled slider from [min] to [max] that reports each new value. */
private fun MainActivity.slider(label: Int, min: Int, max: Int, value: Int, changed: (Int) -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(0, dp(8), 0, 0)
    addView(TextView(context).apply { setText(label); setTextColor(pulsePalette.text) })
    addView(SeekBar(context).apply {
        contentDescription = getString(label)
        // The explicit this is needed because the min and max parameters shadow the SeekBar
        // properties of the same names.
        this.min = min
        this.max = max
        // The value is set after the range, so a value above the default maximum of 100 isn't
        // clamped first.
        progress = value
        // The listener is attached after progress is set, so the initial value doesn't call
        // changed.
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so any progress change, drag or programmatic, reaches changed.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = changed(progress)
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    })
}

/** Text size and bubble radius with a live preview; applied, they reach the open chats at once. */
private fun MainActivity.showAppearanceSettings() {
    // The stored appearance is loaded once; chosen is the working copy the sliders edit, and only
    // Apply writes it back.
    val store = AppearancePreferences(this)
    var chosen = store.load()
    val palette = chatPalette
    fun sample(text: Int, color: Int) = TextView(this).apply { setText(text); setTextColor(color) }
    val incomingText = sample(R.string.appearance_sample_incoming, palette.text)
    val outgoingText = sample(R.string.appearance_sample_outgoing, palette.text)
    val quote = sample(R.string.appearance_sample_quote, palette.secondaryText).apply {
        // The quote keeps a fixed 13 sp, because show() resizes only the two message texts.
        textSize = 13f
        setPaddingRelative(dp(8), dp(2), dp(6), dp(2))
        background = GradientDrawable().apply { setColor(palette.raised); cornerRadius = dp(6).toFloat() }
    }
    fun bubble(vararg texts: TextView) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(10), dp(6), dp(10), dp(6))
        texts.forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(2) }) }
    }
    val incoming = bubble(incomingText)
    val outgoing = bubble(quote, outgoingText)
    // Redraws the preview from chosen; it runs once before the dialog opens and again on every
    // slider move.
    fun show() {
        incomingText.applyMessageTextSize(chosen.textSp)
        outgoingText.applyMessageTextSize(chosen.textSp)
        // Read on each redraw; physicalRadii uses it to turn the start and end corners into left
        // and right ones.
        val rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        listOf(incoming to false, outgoing to true).forEach { (view, own) ->
            view.background = GradientDrawable().apply {
                setColor(if (own) palette.outgoing else palette.incoming)
                // Both bubbles are drawn as SINGLE, a group of one, with own choosing the outgoing
                // shape; the dp radii are turned into pixels with the screen density.
                cornerRadii = ChatGrouping.corners(GroupPosition.SINGLE, own, chosen.radiusDp).physicalRadii(resources.displayMetrics.density, rtl)
            }
        }
    }
    val preview = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(pulsePalette.background)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        // Incoming sits at the start with a 48 dp gap at the end, and outgoing is mirrored, so the
        // two never span the full width.
        addView(incoming, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.START; marginEnd = dp(48) })
        addView(outgoing, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.END; marginStart = dp(48); topMargin = dp(6) })
        // The composer holding a draft, as the chat shows it under the messages.
        addView(sample(R.string.appearance_sample_draft, palette.text).apply {
            textSize = 16f
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = GradientDrawable().apply {
                setColor(palette.incoming)
                // The composer's radius is fixed and doesn't follow the radius slider.
                cornerRadius = dp(ConversationPresentation.COMPOSER_RADIUS_DP).toFloat()
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
    }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        addView(TextView(context).apply { setText(R.string.appearance_preview); setTextColor(pulsePalette.muted) })
        addView(preview)
        // The sliders work in whole units: a stored 15.6 sp starts the bar at 16, and any move
        // stores whole numbers, while an untouched value keeps its fraction.
        addView(slider(R.string.appearance_text_size, AppearancePreferences.MIN_TEXT_SP.toInt(), AppearancePreferences.MAX_TEXT_SP.toInt(), chosen.textSp.roundToInt()) {
            chosen = chosen.copy(textSp = it.toFloat())
            show()
        })
        addView(slider(R.string.appearance_radius, AppearancePreferences.MIN_RADIUS_DP.toInt(), AppearancePreferences.MAX_RADIUS_DP.toInt(), chosen.radiusDp.roundToInt()) {
            chosen = chosen.copy(radiusDp = it.toFloat())
            show()
        })
    }
    // Draws the stored values before the dialog is shown.
    show()
    // Cancel discards chosen; only Apply saves it.
    dialog()
        .setTitle(R.string.appearance_title)
        .setView(ScrollView(this).apply { addView(content) })
        .setPositiveButton(R.string.appearance_apply) { _, _ -> store.save(chosen) }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/**
 * The chat wallpaper: default, pattern, colour or a photo from the system picker, with its
 * intensity, blur and motion, shown on a sample; saved, the open chats redraw it.
 */
private fun MainActivity.showWallpaperSettings() {
    val store = WallpaperStore(this)
    // The working wallpaper choice, saved only by the positive button.
    var choice = store.read()
    // The bitmap for the choice's photo: null until loadPhoto delivers it, or when there is none
    // or it fails to read.
    var photo: Bitmap? = null
    val sample = FrameLayout(this).apply {
        addView(TextView(context).apply {
            setText(R.string.wallpaper_sample)
            setTextColor(chatPalette.text)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = GradientDrawable().apply { setColor(chatPalette.incoming); cornerRadius = dp(16).toFloat() }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
    }
    // The buttons follow the order of WallpaperChoice.KINDS, and show() checks them by that index;
    // generated ids let the RadioGroup keep one checked.
    val kinds = listOf(R.string.wallpaper_default, R.string.wallpaper_pattern, R.string.wallpaper_color, R.string.wallpaper_photo)
        .map { label -> RadioButton(this).apply { id = View.generateViewId(); setText(label); setTextColor(pulsePalette.text) } }
    val crop = TextView(this).apply { setText(R.string.wallpaper_center_crop); textSize = 12f; setTextColor(pulsePalette.muted) }
    val colors = LinearLayout(this)
    val blur = CheckBox(this).apply { setText(R.string.wallpaper_blur); setTextColor(pulsePalette.text) }
    val motion = CheckBox(this).apply { setText(R.string.wallpaper_motion); setTextColor(pulsePalette.text) }
    // show() refers to the slider, but the slider is built further down, so show() must not run
    // before intensity is assigned.
    lateinit var intensity: View
    fun show() {
        kinds.forEachIndexed { index, button -> button.isChecked = WallpaperChoice.KINDS[index] == choice.kind }
        sample.background = CustomWallpaperDrawable(choice, photo, pulsePalette.background, resources.displayMetrics.density)
        // Crop and blur apply only to a photo; colours are hidden only for the default; intensity
        // and motion show for a pattern or a photo.
        crop.visibility = if (choice.kind == "photo") View.VISIBLE else View.GONE
        colors.visibility = if (choice.kind == "default") View.GONE else View.VISIBLE
        intensity.visibility = if (choice.kind == "pattern" || choice.kind == "photo") View.VISIBLE else View.GONE
        blur.visibility = crop.visibility
        motion.visibility = intensity.visibility
        blur.isChecked = choice.blur
        motion.isChecked = choice.motion
    }
    // Reads the bitmap for the current choice off the main thread; a read that throws yields null.
    fun loadPhoto() {
        lifecycleScope.launch {
            val shown = choice
            val bitmap = withContext(Dispatchers.IO) { runCatching { store.bitmap(shown) }.getOrNull() }
            // Any change to choice during the read, even of colour or intensity, drops its result
            // and keeps the previous photo, but the sample is still redrawn.
            if (shown == choice) photo = bitmap
            show()
        }
    }
    // Receives the picked image: on success the choice becomes a photo with the imported id and
    // its bitmap is loaded; on failure a toast shows and the choice is unchanged.
    onWallpaperPhoto = { uri ->
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { store.importPhoto(uri) } }
                .onSuccess { choice = choice.copy(kind = "photo", photo = it); loadPhoto() }
                .onFailure { Toast.makeText(this@showWallpaperSettings, R.string.wallpaper_import_error, Toast.LENGTH_LONG).show() }
        }
    }
    kinds.forEachIndexed { index, button ->
        button.setOnClickListener {
            val kind = WallpaperChoice.KINDS[index]
            // A photo kind needs a photo: the picker opens each time, and an earlier photo is shown meanwhile.
            if (kind != "photo" || choice.photo.isNotBlank()) choice = choice.copy(kind = kind)
            // The picker opens on every tap of the photo kind, even when a photo is already
            // chosen.
            if (kind == "photo") wallpaperPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            show()
        }
    }
    WALLPAPER_COLORS.forEach { color ->
        colors.addView(View(this).apply {
            // The label is the colour's RGB hex without its alpha byte, e.g. 0xFF112233 gives
            // "#112233".
            contentDescription = String.format("#%06X", color and 0xFFFFFF)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
            setOnClickListener {
                choice = choice.copy(color = color)
                show()
            }
        }, LinearLayout.LayoutParams(dp(36), dp(36)).apply { marginEnd = dp(8) })
    }
    // Assigning intensity here is what makes the first show() call possible.
    intensity = slider(R.string.wallpaper_intensity, 0, 100, choice.intensity) {
        choice = choice.copy(intensity = it)
        show()
    }
    // A blur change reloads the bitmap, because store.bitmap is given the whole choice.
    blur.setOnClickListener { choice = choice.copy(blur = blur.isChecked); loadPhoto() }
    motion.setOnClickListener { choice = choice.copy(motion = motion.isChecked); show() }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        // The sample has a fixed height of 160 dp.
        addView(sample, LinearLayout.LayoutParams(MATCH_PARENT, dp(160)))
        addView(RadioGroup(context).apply { kinds.forEach { addView(it) } })
        addView(crop)
        addView(colors, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        addView(intensity)
        addView(blur)
        addView(motion)
    }
    // The first draw has no bitmap yet; loadPhoto then fills in the stored photo, if any.
    show()
    loadPhoto()
    // save reports success as a Boolean: on true, old photos are pruned on the IO dispatcher;
    // dismissing clears onWallpaperPhoto so a later picker result can't change this closed
    // dialog's choice.
    dialog()
        .setTitle(R.string.wallpaper_title)
        .setView(ScrollView(this).apply { addView(content) })
        .setPositiveButton(R.string.save) { _, _ ->
            if (store.save(choice)) {
                // Photos no longer chosen go once they are a day old.
                lifecycleScope.launch(Dispatchers.IO) { store.prune() }
            } else {
                // A failed save leaves the stored wallpaper as it was and drops the edited choice.
                Toast.makeText(this, R.string.wallpaper_save_error, Toast.LENGTH_LONG).show()
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .setOnDismissListener { onWallpaperPhoto = null }
        .show()
}
