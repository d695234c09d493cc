/*
 * Lists the installed browsers and builds the intent that opens a link according to the browser
 * the user picked. A URL is first checked by BrowserLinkPolicy. It is then sent to the saved
 * browser package, to a chooser, or to the system default. If starting the activity fails, open()
 * retries with a chooser and shows a toast when nothing can handle the link.
 */
package com.belmeza.messenger.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import com.belmeza.messenger.R
import com.belmeza.messenger.data.AppPreferences

class ExternalBrowser(
    private val context: Context,
    private val preferences: AppPreferences,
) {
    fun choices(): List<Pair<String, String>> {
        // A generic browsable link, used only to find the installed browsers.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return context.packageManager
            .queryIntentActivities(probe, PackageManager.MATCH_ALL)
            .filter {
                // Leaves out this app itself and any activity that another app cannot launch or
                // that is disabled.
                it.activityInfo.packageName != context.packageName &&
                    it.activityInfo.exported &&
                    it.activityInfo.enabled &&
                    it.activityInfo.applicationInfo.enabled
            }
            .map {
                it.activityInfo.packageName to it.loadLabel(context.packageManager).toString()
            }
            .distinctBy { it.first }
            .sortedBy { it.second }
    }

    fun intent(url: String): Intent? {
        val selected = preferences.browserPackage()
        // The installed set is rebuilt on every call, so a saved browser that has since been
        // uninstalled is detected.
        val packages = choices().mapTo(mutableSetOf()) { it.first }
        return resolvedIntent(url, selected, packages)
    }

    internal fun resolvedIntent(
        url: String,
        selected: String,
        availablePackages: Set<String>,
    ): Intent? {
        if (!BrowserLinkPolicy.isAllowed(url)) return null
        val resolved = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        return when {
            // Pins the saved package only when it is still installed. "chooser" or a stale package
            // falls through to a chooser, and an empty preference leaves resolution to the system.
            selected.isNotEmpty() &&
                selected != "chooser" &&
                selected in availablePackages -> resolved.apply { setPackage(selected) }
            selected.isNotEmpty() -> Intent.createChooser(
                resolved,
                context.getString(R.string.batch_browser),
            )
            else -> resolved
        }
    }

    fun open(url: String): Boolean {
        // A null result means the URL was rejected by BrowserLinkPolicy. It shows a toast and
        // reports false without trying anything else.
        val prepared = intent(url) ?: run {
            Toast.makeText(context, R.string.batch_url_invalid, Toast.LENGTH_SHORT).show()
            return false
        }
        try {
            context.startActivity(prepared)
            return true
        } catch (_: ActivityNotFoundException) {
            // Reached only after the URL passed the policy check, so the fallback does not check
            // it again.
            return fallback(url)
        } catch (_: SecurityException) {
            return fallback(url)
        }
    }

    /**
     * Always uses an unpinned chooser. This covers a pinned browser that is missing or refuses the
     * launch.
     */
    private fun fallback(url: String): Boolean {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            context.startActivity(
                Intent.createChooser(view, context.getString(R.string.batch_browser)),
            )
            return true
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.batch_browser_unavailable, Toast.LENGTH_SHORT).show()
        } catch (_: SecurityException) {
            Toast.makeText(context, R.string.batch_browser_unavailable, Toast.LENGTH_SHORT).show()
        }
        return false
    }
}
