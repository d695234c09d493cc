/*
 * Turns a LogEntry into a colored AnnotatedString. highlightLogEntry writes the timestamp, level,
 * category and separators in fixed palette colors. It then passes the message, and any non-blank
 * throwable text, through appendHighlighted. That function scans with LOG_TOKEN, colors each match
 * by its kind and gives the text between matches the plain color. KOTLIN_KEYWORDS feeds both the
 * regex and the classifier, so a word added there is matched and also colored as a keyword.
 */
package com.belmeza.messenger.ui.diagnostics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.belmeza.messenger.diagnostics.LogEntry
import java.util.Locale

private val KOTLIN_KEYWORDS =
    setOf(
        "as",
        "break",
        "catch",
        "class",
        "continue",
        "data",
        "do",
        "else",
        "enum",
        "false",
        "finally",
        "for",
        "fun",
        "if",
        "import",
        "in",
        "interface",
        "internal",
        "is",
        "null",
        "object",
        "override",
        "package",
        "private",
        "protected",
        "public",
        "return",
        "sealed",
        "suspend",
        "throw",
        "true",
        "try",
        "typealias",
        "val",
        "var",
        "when",
        "while",
    )

// Matches quoted literals, keywords, numbers, stack-frame "at" prefixes and qualified calls.
private val LOG_TOKEN =
    Regex(
        pattern =
            buildString {
                // Matches double- or single-quoted literals, where a backslash escapes the next
                // character, so an escaped quote does not end the match.
                append("""\"(?:\\.|[^\"\\])*\"|'(?:\\.|[^'\\])*'""")
                append("""|\b(?:""")
                append(KOTLIN_KEYWORDS.joinToString("|"))
                append(""")\b|\b\d+(?:\.\d+)?\b""")
                // The inline (?m) lets ^ match after each newline, so the indented at prefix on
                // every stack-frame line is found. Dotted names need at least one dot and must be
                // followed by an opening parenthesis, which the lookahead leaves out of the token.
                append("""|(?m)^\s*at\b|[A-Za-z_][\w$]*(?:\.[A-Za-z_][\w$]*)+(?=\()""")
            },
    )

fun highlightLogEntry(
    entry: LogEntry,
    formattedTime: String,
    palette: LogSyntaxPalette,
): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = palette.timestamp)) {
            append(formattedTime)
            append(' ')
        }
        withStyle(SpanStyle(color = levelColor(entry.level, palette))) {
            append(entry.level)
        }
        append('/')
        withStyle(SpanStyle(color = palette.category)) {
            append(entry.category)
        }
        append(": ")
        appendHighlighted(entry.message, palette)
        entry.throwable?.takeIf { it.isNotBlank() }?.let {
            append('\n')
            appendHighlighted(it, palette)
        }
    }

/**
 * Levels are compared in upper case with Locale.ROOT, so warn and Warning both map to the warning
 * color. An unrecognized level such as VERBOSE falls back to the debug color.
 */
private fun levelColor(
    level: String,
    palette: LogSyntaxPalette,
): Color =
    when (level.uppercase(Locale.ROOT)) {
        "INFO" -> palette.info
        "WARN", "WARNING" -> palette.warning
        "ERROR", "FATAL" -> palette.error
        else -> palette.debug
    }

private fun AnnotatedString.Builder.appendHighlighted(
    value: String,
    palette: LogSyntaxPalette,
) {
    var start = 0
    LOG_TOKEN.findAll(value).forEach { match ->
        if (match.range.first > start) {
            withStyle(SpanStyle(color = palette.plain)) {
                append(value.substring(start, match.range.first))
            }
        }
        val token = match.value
        val color =
            when {
                // Quotes are checked first, so a quoted keyword stays string-colored. The trim is
                // needed because the at match includes its leading indentation. Anything left over
                // is a qualified call and gets the symbol color.
                token.startsWith('"') || token.startsWith('\'') -> palette.string
                token in KOTLIN_KEYWORDS || token.trim() == "at" -> palette.keyword
                token.firstOrNull()?.isDigit() == true -> palette.number
                else -> palette.symbol
            }
        withStyle(SpanStyle(color = color)) {
            append(token)
        }
        // range.last is inclusive, so the next gap starts one character past it.
        start = match.range.last + 1
    }
    if (start < value.length) {
        withStyle(SpanStyle(color = palette.plain)) {
            append(value.substring(start))
        }
    }
}
