/*
 * Shows the sync status of an organization document and offers actions that archive chats, mute a
 * chat, and create, edit, remove or reorder folders. All reads and writes go through `owner`.
 * `onStart` collects `owner.state` and then calls `owner.load()`. Each emitted state is passed to
 * `render`, which rebuilds the action buttons from scratch. Every edit builds a new document and
 * commits it with the revision it was based on. Sub-dialogs are tracked in `childDialogs` so that
 * `onStop` can close them together with the subscription.
 */
package com.belmeza.messenger.organization

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.settings.CaptureProtectedDialogBuilder
import com.belmeza.messenger.ui.settings.CaptureProtection
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class OrganizationDialog(context: Context, private val owner: OrganizationOwner, private val chats: List<OrganizationChatChoice>, private val parentWindow: Window, private val onDocument: (OrganizationDocument) -> Unit) : Dialog(context) {
    /**
     * `childDialogs` holds each sub-dialog from its creation until its dismiss listener removes
     * it. `observer` is non-null only between `onStart` and `onStop`.
     */
    private val childDialogs = mutableSetOf<Dialog>(); private var observer: CoroutineScope? = null
    private lateinit var content: LinearLayout; private lateinit var status: TextView; private lateinit var actions: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); CaptureProtection.dialog(this, parentWindow); setTitle(R.string.organization_title)
        content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 16, 24, 16) }
        status = TextView(context).also(content::addView)
        content.addView(TextView(context).apply { setText(R.string.organization_archive_rule) })
        content.addView(Button(context).apply { setText(R.string.organization_refresh); setOnClickListener { owner.sync() } })
        actions = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }; content.addView(actions)
        setContentView(ScrollView(context).apply { addView(content) }); window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Each start builds a scope with a fresh `Job`, so cancelling it in `onStop` ends only this
     * collection. `Main.immediate` runs `render` on the main thread, which it needs because it
     * touches views. Collection begins before `load()` is called.
     */
    override fun onStart() { super.onStart(); observer = CoroutineScope(Dispatchers.Main.immediate + Job()).also { scope -> scope.launch { owner.state.collect { render(it) } } }; owner.load() }
    /**
     * The set is copied before the loop because each `dismiss` fires a listener that removes that
     * dialog from `childDialogs` while the loop is still running.
     */
    override fun onStop() { childDialogs.toList().forEach { it.dismiss() }; childDialogs.clear(); observer?.cancel(); observer = null; super.onStop() }
    private fun showOwned(builder: AlertDialog.Builder): AlertDialog = builder.create().also { dialog -> childDialogs += dialog; dialog.setOnDismissListener { childDialogs -= dialog }; dialog.show() }

    /**
     * Status text and buttons are recomputed on every state, so no view keeps data from an earlier
     * state.
     */
    internal fun render(state: OrganizationUiState) {
        fun Button(text: String, enabled: Boolean, action: () -> Unit) {
            actions.addView(Button(context).apply { setText(text); setEnabled(enabled); setOnClickListener { action() } })
        }
        // Branch order sets priority. For example, `busy = true` with error "REVISION_CONFLICT"
        // shows the loading text. The pending text appears only when there is no error.
        status.text = when {
            state.busy -> context.getString(R.string.organization_loading)
            state.error == "TIME_UNAVAILABLE" -> context.getString(R.string.organization_time_unavailable)
            state.error == "REVISION_CONFLICT" || state.error == "OPERATION_CONFLICT" -> context.getString(R.string.organization_conflict)
            state.error != null -> context.getString(R.string.organization_sync_failed)
            state.data?.pendingId != null -> context.getString(R.string.organization_pending)
            else -> context.getString(R.string.organization_synced)
        }
        // Old buttons are cleared before the early return, so a state without data leaves no
        // actions behind and does not call `onDocument`.
        actions.removeAllViews()
        val data = state.data ?: return
        onDocument(data.visible)
        // The resolve button ignores `busy` and `pendingId`, so a rejected edit can be discarded
        // at any time, after a confirmation.
        if (data.rejected) Button(context.getString(R.string.organization_resolve_conflict), true) { showOwned(CaptureProtectedDialogBuilder(context, 0, parentWindow).setMessage(R.string.organization_discard_confirmation).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { _, _ -> owner.discardRejected() }) }
        // Edits are blocked while loading or while a commit is pending. The buttons stay visible
        // but disabled.
        val writable = !state.busy && data.pendingId == null
        Button(context.getString(R.string.organization_archive), writable) { selectChats(data.visible, data.revision) }
        Button(context.getString(R.string.organization_mute), writable) {
            // The chosen index selects a duration in milliseconds: index 0 passes null to unmute,
            // 1 gives 3,600,000 (1 h), 2 gives 28,800,000 (8 h) and 3 gives 172,800,000 (48 h).
            // The label array and the duration list must stay in the same order.
            showOwned(CaptureProtectedDialogBuilder(context, 0, parentWindow).setTitle(R.string.organization_mute).setItems(chats.map { it.title }.toTypedArray()) { _, selected ->
                showOwned(CaptureProtectedDialogBuilder(context, 0, parentWindow).setTitle(chats[selected].title).setItems(arrayOf(context.getString(R.string.organization_unmute), context.getString(R.string.organization_mute_hour), context.getString(R.string.organization_mute_eight), context.getString(R.string.organization_mute_two_days))) { _, action -> owner.mute(chats[selected].id, listOf(null, 3_600_000L, 28_800_000L, 172_800_000L)[action]) })
            })
        }
        Button(context.getString(R.string.organization_new_folder), writable) { editFolder(data.visible, null, data.revision) }
        // The reorder view appears only when edits are allowed. Otherwise each folder is listed as
        // a disabled button.
        if (writable) {
            // The lookup covers exactly the ids handed to `FolderReorderView`. `getValue` throws
            // for any id outside that list.
            val folders = data.visible.folders.associateBy { it.id }
            // The final callback turns the reordered ids back into folders and commits them with
            // the revision the view supplies.
            actions.addView(FolderReorderView(context, data.visible.folders.map { it.id }, data.revision, { id ->
                val folder = folders.getValue(id)
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(Button(context).apply { text = folder.name; setOnClickListener { editFolder(data.visible, folder, data.revision) } })
                    addView(LinearLayout(context).apply {
                        // An offset of -1 moves a folder up and +1 moves it down via `moveFolder`.
                        // The folder name is appended to the content description so the buttons in
                        // each row can be told apart.
                        listOf(-1 to R.string.organization_move_up, 1 to R.string.organization_move_down).forEach { (offset, label) ->
                            addView(Button(context).apply { setText(label); contentDescription = context.getString(label) + ": " + folder.name; setOnClickListener { owner.commit(data.visible.moveFolder(folder.id, offset), data.revision) } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        }
                    })
                }
            }, { order, revision -> owner.commit(data.visible.copy(folders = order.map(folders::getValue)), revision) }))
        } else data.visible.folders.forEach { folder -> Button(folder.name, false) {} }
    }

    /**
     * The selection starts from the chats the document marks as archived. On OK, every picker chat
     * left unchecked is unarchived and every selected id is archived. For example, with chats {a,
     * b, c} and only b checked, a and c get false and b gets true.
     */
    private fun selectChats(document: OrganizationDocument, revision: Long) {
        val selected = document.chats.filter(OrganizationChat::archived).map(OrganizationChat::id).toMutableSet()
        showOwned(CaptureProtectedDialogBuilder(context, 0, parentWindow).setTitle(R.string.organization_archive).setMultiChoiceItems(chats.map { it.title }.toTypedArray(), chats.map { it.id in selected }.toBooleanArray()) { _, index, checked -> val id = chats[index].id; if (checked) selected += id else selected -= id }.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { _, _ ->
            val chatIds = chats.map { it.id }.toSet(); owner.commit(document.withArchive(chatIds - selected, false).withArchive(selected, true), revision)
        })
    }

    private fun editFolder(document: OrganizationDocument, original: OrganizationFolder?, revision: Long) {
        // A new folder gets a random UUID and an empty name. It is not committed until OK
        // succeeds.
        var folder = original ?: OrganizationFolder(UUID.randomUUID().toString(), "")
        val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8) }
        val name = EditText(context).apply { setText(folder.name); setHint(R.string.organization_folder_name); isSingleLine = true }
        val unread = CheckBox(context).apply { setText(R.string.organization_unread_only); isChecked = folder.unreadOnly }
        val archived = CheckBox(context).apply { setText(R.string.organization_include_archived); isChecked = folder.includeArchived }
        container.addView(name); container.addView(unread); container.addView(archived)
        val preview = TextView(context)
        // The preview counts chats in the picker that a copy of the folder would contain, using
        // the live checkbox values and the folder's current included and excluded sets.
        fun refreshPreview() { val count = chats.count { folder.copy(unreadOnly = unread.isChecked, includeArchived = archived.isChecked).contains(it.id, it.unread, document.archived(it.id)) }; preview.setText(context.getString(R.string.organization_preview, count)) }
        unread.setOnCheckedChangeListener { _, _ -> refreshPreview() }; archived.setOnCheckedChangeListener { _, _ -> refreshPreview() }
        listOf(Pair(true, R.string.organization_included), Pair(false, R.string.organization_excluded)).forEach { (inclusion, label) ->
            container.addView(Button(context).apply { setText(label); setOnClickListener {
                // The picker edits a copy, so Cancel leaves the folder unchanged.
                val selected = if (inclusion) folder.included.toMutableSet() else folder.excluded.toMutableSet()
                // Only OK replaces the set and updates the preview. The name and checkboxes are
                // read later, when the folder is saved.
                showOwned(CaptureProtectedDialogBuilder(context, 0, parentWindow).setTitle(label).setMultiChoiceItems(chats.map { it.title }.toTypedArray(), chats.map { it.id in selected }.toBooleanArray()) { _, index, checked -> val id = chats[index].id; if (checked) selected += id else selected -= id }.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok) { _, _ -> folder = if (inclusion) folder.copy(included = selected) else folder.copy(excluded = selected); refreshPreview() })
            } })
        }
        container.addView(preview); refreshPreview()
        // The positive listener is null here because it is replaced in the show listener below.
        val builder = CaptureProtectedDialogBuilder(context, 0, parentWindow).setTitle(R.string.organization_folder_name).setView(container).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null)
        // Removal is offered only for existing folders. It drops the folder by its original id.
        if (original != null) builder.setNeutralButton(R.string.organization_remove_folder) { _, _ -> owner.commit(document.copy(folders = document.folders.filterNot { it.id == original.id }), revision) }
        val dialog = builder.create()
        // Tracking is done by hand instead of with `showOwned`, because the show listener must be
        // attached before `show()`.
        childDialogs += dialog
        dialog.setOnDismissListener { childDialogs -= dialog }
        // The positive button is rebound so the dialog stays open when the name is rejected
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The name is trimmed first. `dismiss` runs only after `commit` returns, so an
            // `IllegalArgumentException` from `putFolder` or `commit` leaves the dialog open with
            // the error set on the name field.
            try { owner.commit(document.putFolder(folder.copy(name = name.text.toString().trim(), unreadOnly = unread.isChecked, includeArchived = archived.isChecked)), revision); dialog.dismiss() } catch (e: IllegalArgumentException) { name.error = context.getString(R.string.organization_invalid_name) }
        } }
        // Showing the dialog fires the show listener, which rebinds the positive button.
        dialog.show()
    }
}
