/*
 * Renders a settings group with two expandable lists, one for the app language and one for the
 * browser that opens links. The language list is filtered by a typed query through
 * AvailableLanguages.matches, and a tap passes the hosting activity and the chosen code to
 * SettingsLocale.apply. The browser list shows two fixed entries ahead of the installed browsers
 * from ExternalBrowser.choices. A tap saves the package to AppPreferences, updates the local state
 * and collapses the list.
 */
package com.belmeza.messenger.ui.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow
import com.belmeza.messenger.ui.components.settings.SettingsNavigationRow

@Composable
fun LanguageBrowserSettings() {
    val context = LocalContext.current
    // Keyed on context, so a new AppPreferences is built only when the composition's context
    // changes.
    val preferences = remember(context) { AppPreferences(context) }
    // rememberSaveable keeps the expanded flags and the query across activity recreation, while
    // browserPackage below uses plain remember and is read again from preferences after
    // recreation.
    var languageVisible by rememberSaveable { mutableStateOf(false) }
    var browserVisible by rememberSaveable { mutableStateOf(false) }
    var languageQuery by rememberSaveable { mutableStateOf("") }
    // Read from preferences only when first composed; after that only the browser buttons change
    // it.
    var browserPackage by remember { mutableStateOf(preferences.browserPackage()) }
    val browser = remember(context) { ExternalBrowser(context, preferences) }
    // Installed browsers are re-queried each time the browser list is toggled.
    val browsers = remember(context, browserVisible) { browser.choices() }
    val languages = listOf(
        "" to stringResource(R.string.batch_system_language),
        "ru" to "Русский",
        "en" to "English",
    )
    // SettingsLocale.selected must return one of the three codes listed above, because first
    // throws when no entry matches.
    val selectedLanguage = SettingsLocale.selected(context)
    SettingsGroup {
        SettingsNavigationRow(
            R.drawable.ic_pulse_settings,
            stringResource(R.string.batch_language),
            languages.first { it.first == selectedLanguage }.second,
        ) {
            languageVisible = !languageVisible
        }
        if (languageVisible) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = languageQuery,
                    onValueChange = { languageQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.batch_language)) },
                    singleLine = true,
                )
                // Both the code and the label go to the matcher, and the filter reruns on every
                // recomposition as the query changes.
                val matching = languages.filter {
                    AvailableLanguages.matches(it.first, it.second, languageQuery)
                }
                if (matching.isEmpty()) {
                    Text(stringResource(R.string.batch_language_empty))
                }
                // A tap applies the language only when the context unwraps to an Activity;
                // otherwise it does nothing. The list also stays open, since languageVisible is
                // not reset here.
                matching.forEach { choice ->
                    TextButton(
                        onClick = {
                            context.activity()?.let { SettingsLocale.apply(it, choice.first) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(choice.second)
                    }
                }
            }
        }
        // A saved package that is not among the queried browsers, for example one that has been
        // uninstalled, shows the unavailable label instead of a name.
        SettingsNavigationRow(
            R.drawable.ic_pulse_settings,
            stringResource(R.string.batch_browser),
            when (browserPackage) {
                "" -> stringResource(R.string.batch_browser_default)
                "chooser" -> stringResource(R.string.batch_browser_chooser)
                else -> browsers.firstOrNull { it.first == browserPackage }?.second
                    ?: stringResource(R.string.batch_browser_unavailable)
            },
        ) {
            // browserVisible is a key of the browsers remember, so each toggle queries the
            // installed browsers again.
            browserVisible = !browserVisible
        }
        // The two fixed entries always come first. Their keys are also the two special values that
        // the summary above handles before looking up installed browsers.
        if (browserVisible) {
            (
                listOf("" to stringResource(R.string.batch_browser_default), "chooser" to stringResource(R.string.batch_browser_chooser)) +
                    browsers
                ).forEach { choice ->
                TextButton(
                    onClick = {
                        preferences.saveBrowserPackage(choice.first)
                        browserPackage = choice.first
                        browserVisible = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(choice.second)
                }
            }
            SettingsInfoRow(stringResource(R.string.batch_browser), stringResource(R.string.batch_browser_hint))
        }
    }
}

/**
 * Follows the baseContext chain of nested ContextWrappers until it reaches an Activity. It returns
 * null as soon as it meets a context that is neither an Activity nor a wrapper.
 */
private fun Context.activity(): Activity? {
    var current = this
    while (current !is Activity) current = (current as? ContextWrapper)?.baseContext ?: return null
    return current
}
