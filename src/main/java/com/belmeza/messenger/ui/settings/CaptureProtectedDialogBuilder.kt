/*
 * Builds alert dialogs whose created window gets screenshot blocking from CaptureProtection, based
 * on the sensitivity recorded for the parent window.
 */
package com.belmeza.messenger.ui.settings

import android.app.AlertDialog
import android.content.Context
import android.view.Window

class CaptureProtectedDialogBuilder(
    context: Context,
    theme: Int,
    private val parent: Window?,
) : AlertDialog.Builder(context, theme) {
    override fun create(): AlertDialog =
        super.create().also { CaptureProtection.dialog(it, parent) }
}
