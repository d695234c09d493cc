/*
 * Keeps FLAG_SECURE and the recents screenshot setting of tracked windows in line with each
 * window's own sensitivity and the block-screenshots privacy preference. install reads the
 * preferences, re-applies every tracked window when they change, and hooks the activity lifecycle
 * so each activity window is registered on creation and re-applied on resume. Until install runs,
 * preferences stay null and only per-window sensitivity counts. Dialogs take their parent window's
 * sensitivity.
 */
package com.belmeza.messenger.ui.settings

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.belmeza.messenger.data.AppPreferences
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object CaptureProtection {
    private data class Owner(
        val sensitive: Boolean,
        val activity: WeakReference<Activity?>,
    )

    /**
     * Weak keys let a window's entry drop once the window is no longer referenced. Each entry
     * keeps the last sensitivity so a preference change can re-apply it.
     */
    private val windows = WeakHashMap<Window, Owner>()
    private var preferences: AppPreferences? = null
    private var observer: AutoCloseable? = null

    fun install(application: Application) {
        // Later calls return early, so only one observer and one lifecycle callback are
        // registered.
        if (preferences != null) return
        preferences = AppPreferences(application).also { settings ->
            observer = settings.observeChanges {
                windows.toMap().forEach { (window, owner) ->
                    window.update(owner)
                }
            }
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
                activity.window.apply(false, activity)
            // Resume re-applies the stored sensitivity, which is false for an untracked window.
            override fun onActivityResumed(activity: Activity) =
                activity.window.apply(windows[activity.window]?.sensitive == true, activity)
            override fun onActivityDestroyed(activity: Activity) { windows.remove(activity.window) }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    fun apply(window: Window, sensitive: Boolean, activity: Activity? = null) =
        window.apply(sensitive, activity)

    fun dialog(dialog: Dialog, parent: Window?) {
        val window = dialog.window ?: return
        // A missing or untracked parent counts as non-sensitive, but the global preference can
        // still block the dialog.
        apply(window, sensitive = parent != null && windows[parent]?.sensitive == true)
    }

    @JvmName("applyToWindow")
    private fun Window.apply(sensitive: Boolean, activity: Activity? = null) {
        windows[this] = Owner(sensitive, WeakReference(activity))
        update(windows.getValue(this))
    }

    private fun Window.update(owner: Owner) {
        // For example, sensitive false with blockScreenshots true still blocks, while both false
        // clears the flag.
        val blocked = owner.sensitive || preferences?.privacy()?.blockScreenshots == true
        if (blocked) addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // setRecentsScreenshotEnabled needs Android 13 and a live activity, so dialog windows,
        // which have no activity, skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            owner.activity.get()?.setRecentsScreenshotEnabled(!blocked)
        }
    }
}
