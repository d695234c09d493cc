/*
 * Decides whether a language option matches a search query by checking the trimmed query against
 * its shown label and a fixed alias string for its tag.
 */
package com.belmeza.messenger.ui.settings

object AvailableLanguages {

    val tags = setOf("", "ru", "en")

    fun matches(tag: String, label: String, query: String): Boolean {
        val needle = query.trim()
        // An unknown tag returns false even if its label matches.
        val aliases = when (tag) {
            "ru" -> "ru русский russian"
            "en" -> "en english английский"
            "" -> "system системный система"
            else -> return false
        }
        return label.contains(needle, ignoreCase = true) || aliases.contains(needle, ignoreCase = true)
    }
}
