/*
 * A function object; each call starts attachment selection for the given index.
 */
package com.belmeza.messenger

internal class AttachmentSelectionHandler(
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.beginAttachmentSelection(
            index
        )
    }
}
