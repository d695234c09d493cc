package com.belmeza.messenger.ui.diagnostics

import androidx.compose.ui.graphics.Color

/** Token colors for syntax-highlighting log lines. */
data class LogSyntaxPalette(
    val timestamp: Color,
    val category: Color,
    val error: Color,
    val warning: Color,
    val info: Color,
    val debug: Color,
    val keyword: Color,
    val string: Color,
    val number: Color,
    val symbol: Color,
    val plain: Color,
)
