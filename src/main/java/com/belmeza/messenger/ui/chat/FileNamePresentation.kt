/*
 * Shortens long file names by replacing the middle of the stem with an ellipsis while keeping the
 * extension whole.
 */
package com.belmeza.messenger.ui.chat

internal fun middleTruncatePreservingExtension(
    fileName: String,
    maxCharacters: Int,
): String {
    require(maxCharacters >= 5)
    if (fileName.length <= maxCharacters) return fileName
    // A dot at index 0 or at the end is not an extension, so .bashrc and name. are cut as plain
    // stems.
    val extensionStart = fileName
        .lastIndexOf('.')
        .takeIf { it in 1..<fileName.lastIndex }
    val extension = extensionStart?.let(fileName::substring).orEmpty()
    // report_final_version.pdf with max 10 gives retained 5, head 3 and tail 2, so rep…on.pdf.
    // With a long extension, the floor of 2 can make the result longer than maxCharacters.
    val retainedCharacters = (
        maxCharacters - extension.length - 1
        ).coerceAtLeast(2)
    val headCharacters = (retainedCharacters + 1) / 2
    val tailCharacters = retainedCharacters / 2
    val stem = if (extensionStart == null) fileName else fileName.substring(
        0,
        extensionStart,
    )
    return buildString {
        append(stem.take(headCharacters))
        append('\u2026')
        append(stem.takeLast(tailCharacters))
        append(extension)
    }
}
