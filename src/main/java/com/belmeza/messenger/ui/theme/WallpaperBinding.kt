/*
 * Shows a user-chosen wallpaper as this view's background, reloads it when the wallpaper
 * preferences change, and can sway it slowly. Attaching the view registers the preference listener
 * and lifecycle observer, starts collecting the animation setting and runs a load. Detaching or
 * owner destruction undoes this, bumps the generation and stops motion. A load reads the choice,
 * fetches its bitmap on the IO dispatcher under the mutex, and installs a new drawable only if
 * that load is still current.
 */
package com.belmeza.messenger.ui.theme

import android.animation.ValueAnimator
import android.content.SharedPreferences
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.ui.settings.EffectPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

fun View.bindCustomWallpaper(owner: LifecycleOwner, effects: EffectPolicy, fallback: Int) {
    val store = WallpaperStore(context)
    // Serializes store.bitmap calls, so overlapping loads fetch one at a time.
    val mutex = Mutex()
    // Bumped on every load and detach so results of outdated loads are dropped.
    var generation = 0
    var job: Job? = null
    var motionJob: Job? = null
    var drawable: CustomWallpaperDrawable? = null
    var animation: ValueAnimator? = null
    var shown = WallpaperChoice()
    lateinit var listener: SharedPreferences.OnSharedPreferenceChangeListener
    fun stopMotion() {
        animation?.cancel()
        animation = null
        // Resetting the offset keeps a cancelled sway from leaving the wallpaper shifted.
        drawable?.offset = 0f
    }
    fun refreshMotion(enabled: Boolean) {
        stopMotion()
        val activeDrawable = drawable ?: return
        if (!isAttachedToWindow || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
            !enabled || !shown.motion || shown.kind !in setOf("pattern", "photo")) return
        // Linear keyframes over 24 seconds put the offset at 1 after 6 s, 0 after 12 s, -1 after
        // 18 s and 0 after 24 s, repeating forever.
        animation = ValueAnimator.ofFloat(0f, 1f, 0f, -1f, 0f).apply {
            duration = 24_000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { activeDrawable.offset = it.animatedValue as Float }
            start()
        }
    }
    fun observeMotion() {
        // Both onStart and attach call this, so the guard keeps a single collector.
        if (motionJob?.isActive == true) return
        if (!isAttachedToWindow || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        motionJob = owner.lifecycleScope.launch {
            // Each emitted setting restarts or stops the sway.
            effects.animationsEnabled.collect { refreshMotion(it) }
        }
    }
    fun load() {
        val expected = ++generation
        job?.cancel()
        job = owner.lifecycleScope.launch {
            val choice = store.read()
            val bitmap = withContext(Dispatchers.IO) {
                // A failed bitmap read becomes null and still reaches the drawable along with
                // fallback.
                mutex.withLock { runCatching { store.bitmap(choice) }.getOrNull() }
            }
            // Example: load A takes generation 1, then a preference change starts load B with 2.
            // When A finishes, 1 is not 2, so A's result is dropped.
            if (!isAttachedToWindow || expected != generation) return@launch
            stopMotion()
            shown = choice
            drawable = CustomWallpaperDrawable(choice, bitmap, fallback, resources.displayMetrics.density)
            background = drawable
            refreshMotion(effects.animationsEnabled.value)
        }
    }
    val reload = Runnable { if (isAttachedToWindow) load() }
    // Removing before posting merges a burst of preference changes into one reload.
    listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> removeCallbacks(reload); post(reload) }
    val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = observeMotion()
        override fun onStop(owner: LifecycleOwner) { motionJob?.cancel(); motionJob = null; stopMotion() }
        override fun onDestroy(owner: LifecycleOwner) {
            generation++
            removeCallbacks(reload)
            store.preferences.unregisterOnSharedPreferenceChangeListener(listener)
            job?.cancel()
            motionJob?.cancel()
            motionJob = null
            stopMotion()
        }
    }
    val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            // Nothing is registered for a destroyed owner, since onDestroy would never come to
            // unregister it.
            if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
            store.preferences.registerOnSharedPreferenceChangeListener(listener)
            owner.lifecycle.addObserver(lifecycleObserver)
            observeMotion()
            load()
        }
        override fun onViewDetachedFromWindow(view: View) {
            // Attach adds the observer again.
            owner.lifecycle.removeObserver(lifecycleObserver)
            generation++
            removeCallbacks(reload)
            store.preferences.unregisterOnSharedPreferenceChangeListener(listener)
            job?.cancel()
            motionJob?.cancel()
            motionJob = null
            stopMotion()
        }
    }
    addOnAttachStateChangeListener(attachListener)
    // The attach listener only reports later attaches, so a view that is already attached is wired
    // here.
    if (isAttachedToWindow) attachListener.onViewAttachedToWindow(this)
}
