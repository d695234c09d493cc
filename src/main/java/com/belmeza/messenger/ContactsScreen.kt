/*
 * Builds the Contacts tab and the member picker for new groups from two sources: peers found in
 * the conversations held by `activity.chats`, and names stored on the device as one JSON object in
 * shared preferences. `contactList` merges the two, with stored names taking precedence, and every
 * render or picker reads it afresh. A tap on a row goes to `openDirect`, which reuses a matching
 * direct conversation or creates one through `NativeBridge` on the IO dispatcher. Group creation
 * follows the same pattern, and both creation paths end in `opened`, which requests a sync before
 * navigating to the returned conversation id.
 */
package com.belmeza.messenger

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.belmeza.messenger.data.ApiResponseParser
import com.belmeza.messenger.ui.components.PulseAvatarView
import com.belmeza.messenger.ui.navigation.ChatRoute
import com.belmeza.messenger.ui.theme.PulseMetrics
import com.belmeza.messenger.ui.theme.pulseTouchBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * With `matches()` the whole input must be five hex groups of 8-4-4-4-12 characters, in either
 * case. `addContact` lowercases the value after this check.
 */
private val UUID_PATTERN = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

/** The local names of contacts, by UUID: contacts added by hand and renamed peers. */
internal fun MainActivity.contactNames(): JSONObject =
    JSONObject(getSharedPreferences(CONTACTS_PREFERENCES, Context.MODE_PRIVATE).getString(CONTACTS_KEY, null) ?: "{}")

/**
 * Reads the whole map through `contactNames`, sets or replaces the entry for `uuid`, and writes
 * the map back as one string. `apply()` updates the in-memory preferences at once, so a `render()`
 * right after it already shows the new name.
 */
internal fun MainActivity.saveContactName(uuid: String, name: String) {
    getSharedPreferences(CONTACTS_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(CONTACTS_KEY, contactNames().put(uuid, name).toString()).apply()
}

/** The people I can write to, UUID to name: peers of my conversations and added contacts, by name. */
internal fun MainActivity.contactList(): List<Pair<String, String>> {
    // The linked map keeps first-seen order until the final sort. `putIfAbsent` keeps the first
    // display name found when one peer appears in several conversations.
    val found = linkedMapOf<String, String>()
    val conversations = chats.conversations
    for (index in 0 until conversations.length()) {
        val members = conversations.getJSONObject(index).optJSONArray("members") ?: continue
        for (member in 0 until members.length()) {
            val peer = members.optJSONObject(member) ?: continue
            // This device's own id and members without an id are skipped. A blank display name
            // falls back to the uuid itself.
            val uuid = peer.optString("device_id")
            if (uuid.isNotBlank() && uuid != deviceId) found.putIfAbsent(uuid, peer.optString("display_name").ifBlank { uuid })
        }
    }
    val names = contactNames()
    // Stored names overwrite peer names and add contacts who share no conversation yet. For
    // example, a peer shown as "Ana" in a chat but stored as "Mum" is listed as "Mum".
    names.keys().forEach { found[it] = names.getString(it) }
    // The sort ignores case, so "bob" comes before "Carol". `sortedBy` is stable, so equal names
    // keep their map order.
    return found.toList().sortedBy { it.second.lowercase() }
}

/** Fills [list] with the contacts matching [filter], each a check box kept in [selected]; [panel] shows the count. */
fun renderContacts(
    list: LinearLayout,
    contacts: List<Pair<String, String>>,
    activity: MainActivity,
    selected: LinkedHashSet<String>,
    searchInput: EditText,
    panel: LinearLayout,
    filter: String,
) {
    // A blank filter gives an empty needle, which matches every contact.
    val needle = filter.trim().lowercase()
    // Precondition: the first child of `panel` must be a `TextView`, or this cast throws.
    val summary = panel.getChildAt(0) as TextView
    fun count() {
        summary.text = activity.getString(R.string.members_selected, selected.size)
    }
    // The list is rebuilt on every call. Check states come from `selected`, so selections survive
    // a change of filter even when a selected contact is filtered out.
    list.removeAllViews()
    contacts.filter { (uuid, name) -> needle.isEmpty() || name.lowercase().contains(needle) || uuid.lowercase().contains(needle) }
        .forEach { (uuid, name) ->
            list.addView(CheckBox(activity).apply {
                text = name
                // The checked state is set before the listener is attached, so restoring a
                // selection does not fire `count()` or touch the set.
                isChecked = uuid in selected
                minHeight = activity.dp(PulseMetrics.TOUCH_DP)
                setTextColor(activity.pulsePalette.text)
                // `selected` is shared with the dialog's OK handler. Adding an id twice has no
                // effect, and the set keeps ids in the order they were picked.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected.add(uuid) else selected.remove(uuid)
                    count()
                }
            })
        }
    // Two cases get distinct messages: no contacts at all, or none matching the filter.
    if (list.childCount == 0) list.addView(TextView(activity).apply {
        text = activity.getString(if (contacts.isEmpty()) R.string.no_contacts else R.string.nothing_found)
        setTextColor(activity.pulsePalette.muted)
    })
    // Called even when nothing matched, so the summary shows a count of zero from the first fill.
    count()
}

/**
 * The Contacts tab: the people I can write to, added by UUID with a local name; a tap opens or
 * starts the direct chat, and the group button picks members for a new group.
 */
internal class ContactsScreen(private val activity: MainActivity) {
    /**
     * These views live as long as the screen, so `render()` can refill the same list and read the
     * current search text at any time.
     */
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val search = EditText(activity)

    fun createView(): View {
        val palette = activity.pulsePalette
        val root = activity.tabRoot(R.string.contacts)
        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(Button(activity).apply {
            text = activity.getString(R.string.add_contact)
            setOnClickListener { addContact() }
        })
        actions.addView(Button(activity).apply {
            text = activity.getString(R.string.new_group)
            setOnClickListener { newGroup() }
        })
        root.addView(actions)
        search.apply {
            hint = activity.getString(R.string.search_contacts)
            isSingleLine = true
            setTextColor(palette.text)
            // Every keystroke re-renders, which reloads `contactList()` and rereads the stored
            // names.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = render()
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        root.addView(search)
        // A height of 0 with weight 1 lets the scroll view take the space left below the buttons
        // and the search field.
        root.addView(ScrollView(activity).apply {
            id = R.id.contacts_scroll
            addView(list)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The list follows the conversations, which the Chats tab keeps in step.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Rebuilt on every attach, so names or conversations that changed while the tab was
            // hidden appear.
            override fun onViewAttachedToWindow(v: View) = render()
            override fun onViewDetachedFromWindow(v: View) = Unit
        })
        render()
        return root
    }

    fun render() {
        val palette = activity.pulsePalette
        val needle = search.text.toString().trim().lowercase()
        val contacts = activity.contactList()
        list.removeAllViews()
        // With no contacts at all, a two-line hint replaces the list and the filter is never
        // applied.
        if (contacts.isEmpty()) {
            listOf(R.string.no_contacts, R.string.no_contacts_hint).forEach {
                list.addView(TextView(activity).apply {
                    text = activity.getString(it)
                    gravity = Gravity.CENTER
                    setTextColor(palette.muted)
                    setPadding(0, activity.dp(16), 0, 0)
                })
            }
            return
        }
        val shown = contacts.filter { (uuid, name) -> needle.isEmpty() || name.lowercase().contains(needle) || uuid.lowercase().contains(needle) }
        // When the filter matches nothing, only this message is added, since the loop below then
        // has nothing to add.
        if (shown.isEmpty()) list.addView(TextView(activity).apply {
            text = activity.getString(R.string.nothing_found)
            gravity = Gravity.CENTER
            setTextColor(palette.muted)
            setPadding(0, activity.dp(16), 0, 0)
        })
        shown.forEach { (uuid, name) ->
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
                background = pulseTouchBackground(0, palette.accentSoft, activity.dp(12))
                setOnClickListener { openDirect(uuid, name) }
                // Returning `true` consumes the long press, so no click (and so no `openDirect`)
                // follows it.
                setOnLongClickListener { contactActions(uuid, name); true }
            }
            row.addView(PulseAvatarView(activity, palette, initialsOf(name)))
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPaddingRelative(activity.dp(12), 0, 0, 0)
                addView(TextView(activity).apply { text = name; textSize = 16f; setTextColor(palette.text); setTypeface(typeface, Typeface.BOLD) })
                // The uuid shown here is also searched by the filter.
                addView(TextView(activity).apply { text = uuid; textSize = 12f; setTextColor(palette.muted) })
            })
            list.addView(row)
        }
    }

    /**
     * Builds a single-line input from a hint resource and optional initial text. `renameContact`
     * uses that text to prefill the current name.
     */
    private fun field(hint: Int, value: String = "") = EditText(activity).apply {
        this.hint = activity.getString(hint)
        setText(value)
        isSingleLine = true
    }

    private fun form(vararg fields: View) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0)
        fields.forEach(::addView)
    }

    /** A dialog whose positive button runs [onOk]; the dialog stays open while [onOk] returns false. */
    private fun ask(title: Int, view: View, positive: Int, onOk: () -> Boolean) {
        // The positive button gets a null listener here and its real one after `show()`. A builder
        // listener would close the dialog on every click. `getButton` only returns the button once
        // the dialog is shown.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(positive, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (onOk()) dialog.dismiss() }
    }

    private fun addContact() {
        // The fields are captured by the OK lambda, which reads them each time the button is
        // pressed.
        val uuid = field(R.string.enter_uuid)
        val name = field(R.string.contact_name)
        ask(R.string.add_contact, form(uuid, name), R.string.add_contact) {
            val value = uuid.text.toString().trim()
            when {
                // The empty case is checked first so it gets its own message. The shape check
                // follows.
                value.isEmpty() -> uuid.error = activity.getString(R.string.peer_uuid_missing)
                !UUID_PATTERN.matches(value) -> uuid.error = activity.getString(R.string.enter_uuid)
                else -> {
                    // The key is lowercased so "ABCD…" and "abcd…" share one entry. A blank name
                    // falls back to the lowercased uuid.
                    activity.saveContactName(value.lowercase(), name.text.toString().trim().ifEmpty { value.lowercase() })
                    render()
                    return@ask true
                }
            }
            false
        }
    }

    /**
     * The `which` index follows the item array order: 0 opens the chat, 1 renames, and any other
     * index copies the uuid.
     */
    private fun contactActions(uuid: String, name: String) {
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setItems(arrayOf(activity.getString(R.string.new_direct_chat), activity.getString(R.string.rename_contact), activity.getString(R.string.copy_uuid))) { _, which ->
                when (which) {
                    0 -> openDirect(uuid, name)
                    1 -> renameContact(uuid, name)
                    else -> {
                        // The clipboard service may be absent, and then nothing is copied. The
                        // toast is shown either way.
                        activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(name, uuid))
                        Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private fun renameContact(uuid: String, name: String) {
        // The field is prefilled with the current name. A blank result is rejected, and the dialog
        // stays open.
        val input = field(R.string.contact_name, name)
        ask(R.string.rename_contact, form(input), R.string.save) {
            val value = input.text.toString().trim()
            if (value.isEmpty()) {
                input.error = activity.getString(R.string.enter_name)
                return@ask false
            }
            // Stored under the same uuid, so the new name also overrides the peer's own display
            // name in `contactList`.
            activity.saveContactName(uuid, value)
            render()
            true
        }
    }

    /** Opens the direct chat with [uuid], creating it first when there is none. */
    private fun openDirect(uuid: String, name: String) {
        // Finds the first conversation of kind "direct" that lists `uuid` among its members. Group
        // conversations never match, even when they include that contact.
        val conversations = activity.chats.conversations
        val existing = (0 until conversations.length()).map(conversations::getJSONObject).firstOrNull { conversation ->
            conversation.optString("kind") == "direct" &&
                conversation.optJSONArray("members")?.let { members ->
                    (0 until members.length()).any { members.optJSONObject(it)?.optString("device_id") == uuid }
                } == true
        }
        if (existing != null) {
            // When `navigator` is null, nothing happens.
            activity.navigator?.navigate(ChatRoute(existing.getString("id")))
            return
        }
        // The native call runs on the IO dispatcher inside `withFreshSession`. `requireSuccess`
        // turns a failed response into an exception, which the failure toast shows by message, or
        // with a generic text when there is none.
        activity.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    activity.withFreshSession {
                        ApiResponseParser.requireSuccess(NativeBridge.createDirect(activity.databasePath, it.accessToken, uuid, name))
                    }
                }
            }.onSuccess { opened(it) }
                .onFailure { Toast.makeText(activity, it.message ?: activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * The response must carry "conversation_id". The sync is requested before navigating to that
     * conversation.
     */
    private fun opened(response: JSONObject) {
        activity.requestSync()
        activity.navigator?.navigate(ChatRoute(response.getString("conversation_id")))
    }

    /** Picks members and a name, then creates the group and opens it. */
    private fun newGroup() {
        // The contacts are read once, when the dialog opens. Typing in the picker only filters
        // this snapshot.
        val contacts = activity.contactList()
        val selected = LinkedHashSet<String>()
        val name = field(R.string.group_name)
        val searchInput = field(R.string.search_contacts)
        // The panel's first child is the count label that `renderContacts` casts and updates.
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { setTextColor(activity.pulsePalette.muted) })
        }
        val members = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The picker is filled once with no filter before the watcher is attached.
        renderContacts(members, contacts, activity, selected, searchInput, panel, "")
        searchInput.addTextChangedListener(ContactFilterWatcher(members, contacts, activity, selected, searchInput, panel))
        val view = form(name, TextView(activity).apply { text = activity.getString(R.string.select_contacts) }, searchInput, panel,
            ScrollView(activity).apply { addView(members) })
        // The selection is checked before the name. On either failure the dialog stays open with
        // the user's picks intact.
        ask(R.string.new_group, view, R.string.create) {
            val title = name.text.toString().trim()
            when {
                selected.isEmpty() -> Toast.makeText(activity, R.string.select_at_least_one_contact, Toast.LENGTH_SHORT).show()
                title.isEmpty() -> name.error = activity.getString(R.string.enter_name)
                else -> {
                    // The dialog closes at once and creation continues in the background. A
                    // failure then shows only a toast, and the picks are gone.
                    createGroup(selected.toList(), title)
                    return@ask true
                }
            }
            false
        }
    }

    private fun createGroup(members: List<String>, title: String) {
        activity.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    activity.withFreshSession {
                        ApiResponseParser.requireSuccess(
                            NativeBridge.createGroup(activity.databasePath, it.accessToken, JSONArray(members).toString(), title)
                        )
                    }
                }
            }.onSuccess { opened(it) }
                .onFailure { Toast.makeText(activity, R.string.group_create_error, Toast.LENGTH_LONG).show() }
        }
    }
}

/**
 * The preferences file that holds the stored names; `CONTACTS_KEY` is the key of the one JSON
 * object inside it.
 */
private const val CONTACTS_PREFERENCES = "contacts"
private const val CONTACTS_KEY = "contacts_v1"
