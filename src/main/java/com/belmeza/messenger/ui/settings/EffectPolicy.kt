/*
 * Works out whether animations should play and publishes the answer as a StateFlow. The answer
 * combines the user's own setting, the system animator duration scale, power-saver mode and the
 * battery level against the user's effect preferences. After start(), battery and power-saver
 * broadcasts, changes to the animator scale setting and preference changes each trigger a re-read.
 * stop() takes all three sources down and forces the flow to false. The start and stop calls must
 * run on the main thread.
 */
package com.belmeza.messenger.ui.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.EffectPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EffectPolicy(
    context: Context,
    private val preferences: AppPreferences,
) : AutoCloseable {
    private val application = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seeded with a real reading at construction, so collectors get a meaningful value even before
     * start().
     */
    private val mutable = MutableStateFlow(read())
    val animationsEnabled: StateFlow<Boolean> = mutable.asStateFlow()
    private var observing = false
    private var preferenceObserver: AutoCloseable? = null

    fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (observing) return
        // Set before anything is registered, because refresh() ignores callbacks while this flag
        // is false.
        observing = true
        preferenceObserver = preferences.observeChanges { refresh() }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        ContextCompat.registerReceiver(
            application,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        application.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            animatorObserver,
        )
        // Re-reads once after registering, so a change made between construction and start() is
        // not missed.
        refresh()
    }

    fun stop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Runs before the early return, so the flow reads false after any stop(), even one that
        // was never preceded by start().
        mutable.value = false
        if (!observing) return
        observing = false
        application.unregisterReceiver(receiver)
        application.contentResolver.unregisterContentObserver(animatorObserver)
        preferenceObserver?.close()
        preferenceObserver = null
    }

    override fun close() = stop()

    private fun refresh() {
        if (observing) {
            mutable.value = read()
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    private val animatorObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    /**
     * Registering a null receiver only fetches the sticky battery broadcast and registers nothing.
     */
    private fun read(): Boolean {
        val battery = application.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Uses Long math and clamps the result. For example, level 45 on scale 200 gives 22. A
        // missing or invalid reading gives null.
        val percent = if (level >= 0 && scale > 0) {
            (level * 100L / scale).toInt().coerceIn(0, 100)
        } else null
        val data = preferences.data()
        // A missing setting is read as 1, so animations count as on. Only a scale of exactly 0
        // disables them.
        val systemAnimations = Settings.Global.getFloat(
            application.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
        val powerManager = application.getSystemService(PowerManager::class.java)
        return enabled(
            userAnimations = data.animations,
            systemAnimations = systemAnimations,
            powerSaver = powerManager?.isPowerSaveMode == true,
            batteryPercent = percent,
            settings = preferences.effectPreferences(),
        )
    }

    companion object {
        /**
         * Animations play only when both the user and system switches are on. The battery gates
         * apply unless ignoreBatteryRestrictions is set. Battery must be strictly above the
         * threshold: at threshold 20, 20% disables animations and 21% allows them. An unknown
         * level does not block.
         */
        fun enabled(
            userAnimations: Boolean,
            systemAnimations: Boolean,
            powerSaver: Boolean,
            batteryPercent: Int?,
            settings: EffectPreferences,
        ): Boolean = userAnimations &&
            systemAnimations &&
            (settings.ignoreBatteryRestrictions ||
                (!powerSaver && (batteryPercent == null || batteryPercent > settings.batteryThreshold)))
    }
}
