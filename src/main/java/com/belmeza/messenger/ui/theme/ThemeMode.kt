package com.belmeza.messenger.ui.theme

/** The stored theme choice; SessionStore keeps it as "system", "light" or "dark". */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
