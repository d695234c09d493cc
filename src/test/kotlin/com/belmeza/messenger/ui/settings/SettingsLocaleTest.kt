/*
 * Runs SettingsLocale on a Robolectric activity. It checks that an applied language tag is
 * reported by selected and stored in AppPreferences, and that applying the empty tag clears the
 * choice again.
 */
package com.belmeza.messenger.ui.settings

import android.app.Activity
import com.belmeza.messenger.AppHostRunner
import com.belmeza.messenger.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppHostRunner::class)
class SettingsLocaleTest {
    @Test
    fun chosenLanguageIsAppliedAndKept() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("", SettingsLocale.selected(activity))
        SettingsLocale.apply(activity, "ru")
        assertEquals("ru", SettingsLocale.selected(activity))
        assertEquals("ru", AppPreferences(activity).language())
        SettingsLocale.apply(activity, "")
        assertEquals("", SettingsLocale.selected(activity))
        // The refused tag throws and leaves the stored language at the earlier empty value.
        assertThrows(IllegalArgumentException::class.java) { SettingsLocale.apply(activity, "de") }
        assertEquals("", AppPreferences(activity).language())
    }
}
