/*
 * Re-renders the contact list each time the search text changes. It passes the text as the filter,
 * together with the shared selection set, the input field and the panel. The before and after
 * callbacks do nothing.
 */
package com.belmeza.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

class ContactFilterWatcher internal constructor(
    private val list: LinearLayout,
    private val contacts: List<Pair<String, String>>,
    private val activity: MainActivity,
    private val selected: LinkedHashSet<String>,
    private val searchInput: EditText,
    private val panel: LinearLayout
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text becomes an empty string before the call. Because the selected set is the same
        // instance each time, selections carry across filter changes.
        renderContacts(list, contacts, activity, selected, searchInput, panel, s?.toString().orEmpty())
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
