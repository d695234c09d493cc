/*
 * Shows one log entry as small monospace text padded 12dp horizontally and 6dp vertically; the
 * styled string comes from highlightLogEntry, which gets the entry, its timestamp formatted by
 * formatTime, and the palette.
 */
package com.belmeza.messenger.ui.diagnostics

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Renders one log entry as selectable, syntax-highlighted monospace text.
@Composable
fun LogEntryRow(
    entry: com.belmeza.messenger.diagnostics.LogEntry,
    syntaxPalette: LogSyntaxPalette
) {
        // Wrapping the text in SelectionContainer lets the user select and copy the log line.
        androidx.compose.foundation.text.selection.SelectionContainer {
            androidx.compose.material3.Text(
                text = highlightLogEntry(
                    entry,
                    formatTime(entry.timestampMs),
                    syntaxPalette
                ),
                modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            )
        }
}
