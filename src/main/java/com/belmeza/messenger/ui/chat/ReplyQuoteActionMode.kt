/*
 * Makes a TextView selectable and adds a quote-reply item to its text-selection menu. When the
 * item is tapped, the selected range is turned into a ReplyQuoteSelection and resolved to quote
 * text. Both are then passed to onQuote, and the selection mode is closed.
 */
package com.belmeza.messenger.ui.chat

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import com.belmeza.messenger.R

object ReplyQuoteActionMode {
    fun install(view: TextView, onQuote: (ReplyQuoteSelection, String) -> Unit) {
        view.setTextIsSelectable(true)
        view.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                menu.add(0, R.id.reply_quote_selection, 1, R.string.reply_quote_selection)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // The item is disabled while the selection is collapsed to a caret.
                menu.findItem(R.id.reply_quote_selection)?.isEnabled =
                    view.selectionStart != view.selectionEnd
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                if (item.itemId != R.id.reply_quote_selection) return false
                val text = view.text.toString()
                val selection = ReplyQuoteSelection.select(
                    text,
                    view.selectionStart,
                    view.selectionEnd,
                )
                // A null result shows the limit message, and the click is still consumed. The mode
                // stays open so the user can adjust the selection.
                if (selection == null) {
                    Toast.makeText(
                        view.context,
                        R.string.reply_quote_limit,
                        Toast.LENGTH_LONG,
                    ).show()
                    return true
                }
                // If resolve returns null, the click is consumed silently and the selection stays
                // active.
                val quote = selection.resolve(text) ?: return true
                onQuote(selection, quote)
                // The mode is finished only after onQuote has run, so the selection is still in
                // place while the callback executes.
                mode.finish()
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) = Unit
        }
    }
}
