/*
 * Handles in-app language selection across Android versions. On API 33 and later the system
 * LocaleManager holds the per-app locale. On older versions, wrap() applies the tag saved in
 * AppPreferences by building a Context with an overriding configuration. apply() always saves the
 * tag first, then sets the system locales on newer versions or recreates the activity on older
 * ones.
 */
package com.belmeza.messenger.ui.settings

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.belmeza.messenger.data.AppPreferences
import java.util.Locale

object SettingsLocale {
    fun wrap(context: Context): Context {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context
        // A saved tag that is empty means there is no override, so the context is returned
        // unchanged.
        val tag = AppPreferences(context).language().ifEmpty { return context }
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList(Locale.forLanguageTag(tag)))
        return context.createConfigurationContext(configuration)
    }

    fun selected(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.getSystemService(LocaleManager::class.java)!!
                .applicationLocales
                .takeIf { !it.isEmpty }
                ?.get(0)
                ?.language
                ?.takeIf { it in setOf("ru", "en") }
                .orEmpty()
        }
        return AppPreferences(context).language()
    }

    fun apply(activity: Activity, tag: String) {
        require(tag in AvailableLanguages.tags)
        AppPreferences(activity).saveLanguage(tag)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager::class.java)!!
                .applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            activity.recreate()
        }
    }
}
