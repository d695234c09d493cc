/*
 * Access checks for rich text; both checks always return true.
 */
package com.belmeza.messenger.ui.richtext

object RichTextAccessPolicy {
    fun canRead(): Boolean = true
    fun canUseEditor(): Boolean = true
}
