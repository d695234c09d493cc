/*
 * Shows a full-screen editor for one rich message draft, keeps it saved through
 * RichEditorDraftStore on a single background thread, and finally sends it through NativeBridge as
 * a new message or as an edit. On show it loads the stored draft for the scope, marks itself ready
 * and copies the draft into the text field. Each text or style change replaces the draft and
 * coalesces a background save. Worker results come back through the main looper and are dropped
 * once the dialog is closed, while the ready, busy and attempted flags decide which controls are
 * enabled.
 */
package com.belmeza.messenger.ui.richtext

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.belmeza.messenger.NativeBridge
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulsePalette

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Focused rich editor.  Disk writes are always off the main thread.  If app state changes
 * while a file operation is in flight, a private terminal marker suppresses later visible
 * status/controls and prevents any composer mutation after this dialog closes.
 */
class RichMessageEditorDialog(
    activity: Activity,
    private val scope: RichEditorScope,
    initialContent: RichMessageContent,
    private val palette: PulsePalette,
    initialRevision: String? = null,
    private val isCurrent: () -> Boolean,
    private val onAccepted: () -> Unit,
    private val onClosed: () -> Unit,
) : Dialog(activity) {
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Every access to the store sits inside an execute job, so the lazy store is built on the
     * worker thread.
     */
    private val store by lazy { RichEditorDraftStore(activity.applicationContext) }
    /**
     * The draft is replaced, never changed in place. Until the stored draft loads, it holds the
     * constructor content and revision.
     */
    private var draft = RichEditorDraft(
        content = initialContent,
        revision = initialRevision,
    )
    /**
     * Becomes true only after a successful load, and false again after an accepted save or submit
     * so the dismiss listener does not queue one more write.
     */
    private var ready = false
    /**
     * Set while saveAndClose, submit or a recovery reload runs, which disables every control.
     */
    private var busy = false
    /**
     * The worker thread reads this in submit's check, hence volatile.
     */
    @Volatile private var closed = false
    /**
     * Silences the text watcher while fill() sets the text from code.
     */
    private var filling = false
    /**
     * Together with saving, guarded by pendingLock: pending holds only the newest unsaved draft,
     * and saving tells whether a drain job has already been handed to the executor.
     */
    private var pending: RichEditorDraft? = null
    private var saving = false
    private val input = EditText(context)
    private val status = TextView(context)
    private val send = Button(context)
    private val save = Button(context)
    private val format = Button(context)
    private val style = Spinner(context)
    private val pendingLock = Any()
    /**
     * The preview, link/language and recovery dialogs, all dismissed together when this dialog
     * closes.
     */
    private val children = mutableListOf<Dialog>()

    init {
        setTitle(R.string.rich_editor)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(palette.panel)
        }
        // Spinner positions must follow the order of KINDS, because applySelectedStyle indexes
        // KINDS by the selected position.
        style.adapter = ArrayAdapter.createFromResource(
            context,
            R.array.rich_styles,
            android.R.layout.simple_spinner_dropdown_item,
        )
        root.addView(style)
        format.setText(R.string.rich_apply)
        format.setOnClickListener { applySelectedStyle() }
        root.addView(format)
        input.setTextColor(palette.text)
        input.setHintTextColor(palette.muted)
        input.textSize = 17f
        input.gravity = Gravity.TOP or Gravity.START
        input.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // Rejects edits that would push the UTF-8 text past 4096 bytes.
        input.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val next = dest.subSequence(0, dstart).toString() +
                source.subSequence(start, end) + dest.subSequence(dend, dest.length)
            // The candidate text is built as prefix plus replacement plus suffix. Returning the
            // replaced span keeps the old text and drops the edit whole, while null accepts it.
            // Example: at 4090 bytes one 4-byte emoji gives 4094 and is kept, but a second would
            // give 4098 and is rejected.
            if (next.toByteArray(Charsets.UTF_8).size > 4096) {
                dest.subSequence(dstart, dend)
            } else {
                null
            }
        })
        // Zero height with weight 1 lets the text field take all the space the other views leave.
        root.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val preview = Button(context).apply {
            setText(R.string.rich_preview)
            setOnClickListener {
                // The preview renders draft.content rather than the raw field, and any failure
                // while building or showing it becomes a toast.
                val shown = runCatching {
                    val view = RichMessageView(activity).also { view ->
                        view.bind(draft.content, palette) { }
                    }
                    children += AlertDialog.Builder(activity)
                        .setView(ScrollView(activity).apply { addView(view) })
                        .setPositiveButton(R.string.close, null)
                        .show()
                }
                if (shown.isFailure) {
                    toast(R.string.rich_selection_error)
                }
            }
        }
        root.addView(preview)
        status.setTextColor(palette.muted)
        root.addView(status)
        save.setText(R.string.save)
        save.setOnClickListener { saveAndClose() }
        root.addView(save)
        send.setText(R.string.send)
        send.setOnClickListener { submit() }
        root.addView(send)
        setContentView(root)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(value: Editable?) {
                // Text becomes part of the draft only once loaded, while not busy, before a send
                // attempt, and not during fill(). Selection values are raised to at least 0
                // because EditText reports -1 when there is no selection.
                if (!filling && ready && !busy && !draft.attempted) {
                    val edited = runCatching {
                        draft = RichEditorDraft(
                            content = draft.content.withText(value.toString()),
                            operation = draft.operation,
                            selectionStart = input.selectionStart.coerceAtLeast(0),
                            selectionEnd = input.selectionEnd.coerceAtLeast(0),
                            revision = draft.revision,
                        )
                        queueSave(draft)
                    }
                    // Refills the field from the last good draft so the view and the draft agree
                    // again.
                    if (edited.isFailure) {
                        toast(R.string.rich_selection_error)
                        fill()
                    }
                }
            }
        })
        // Sets closed first so posted callbacks see it, then closes the child dialogs. A final
        // snapshot keeps the cursor position unless the editor was never ready or an operation is
        // still running.
        setOnDismissListener {
            closed = true
            children.forEach(Dialog::dismiss)
            children.clear()
            if (ready && !busy) queueSave(snapshot())
            onClosed()
        }
        // controls() runs before the load, while ready is false, so nothing is editable yet. A
        // null result keeps the constructor draft but still marks the editor ready. A failed load
        // leaves it not ready and shows the error.
        setOnShowListener {
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            controls()
            execute {
                val loaded = runCatching { store.read(scope) }
                ui.post {
                    if (closed || !isCurrent()) return@post
                    if (loaded.isSuccess) {
                        loaded.getOrNull()?.let { draft = it }
                        ready = true
                        fill()
                    }
                    if (loaded.isFailure) status.setText(R.string.rich_error)
                    controls()
                }
            }
        }
    }

    override fun show() {
        // The dialog never appears when the access policy refuses the editor.
        if (!RichTextAccessPolicy.canUseEditor()) return
        super.show()
    }

    fun onConversationChanged(conversationId: String?) {
        // Any other id, null included, closes the editor.
        if (conversationId != scope.conversationId) dismiss()
    }

    override fun dismiss() {
        // Set here as well as in the dismiss listener, so it is true as soon as a dismiss is
        // requested.
        closed = true
        super.dismiss()
    }

    /**
     * Copies the draft with the live cursor and, unlike a text edit, keeps the attempted flag.
     */
    private fun snapshot(): RichEditorDraft = RichEditorDraft(
        content = draft.content,
        operation = draft.operation,
        selectionStart = input.selectionStart.coerceAtLeast(0),
        selectionEnd = input.selectionEnd.coerceAtLeast(0),
        attempted = draft.attempted,
        revision = draft.revision,
    )

    /**
     * setText fires afterTextChanged, so filling brackets it. The selection is clamped to the
     * text, so a stored selection of 12..15 over 10 characters becomes 10..10.
     */
    private fun fill() {
        filling = true
        input.setText(draft.content.text)
        input.setSelection(
            draft.selectionStart.coerceIn(0, input.length()),
            draft.selectionEnd.coerceIn(0, input.length()),
        )
        filling = false
    }

    private fun controls() {
        // After a send attempt the text and formatting controls stay off, while save and send
        // remain on so the attempted draft can be saved or retried.
        input.isEnabled = ready && !busy && !draft.attempted
        format.isEnabled = input.isEnabled
        style.isEnabled = input.isEnabled
        save.isEnabled = ready && !busy
        send.isEnabled = ready && !busy
    }

    /**
     * Selection ends are ordered because a selection can run backwards: a selection from 8 to 3
     * becomes start 3, end 8.
     */
    private fun applySelectedStyle() {
        val start = minOf(input.selectionStart, input.selectionEnd)
        val end = maxOf(input.selectionStart, input.selectionEnd)
        val selected = KINDS[style.selectedItemPosition]
        // "clear" keeps only the plain text, block kinds go to withBlock with the entered value,
        // and other kinds go to withEntity with a value only for "link".
        fun apply(kind: String, value: String = "") {
            val changed = runCatching {
                val next = when (kind) {
                    "clear" -> RichMessageContent(draft.content.text)
                    in BLOCKS -> draft.content.withBlock(kind, start, end, value)
                    else -> draft.content.withEntity(kind, start, end, value.takeIf { kind == "link" })
                }
                draft = RichEditorDraft(
                    content = next,
                    operation = draft.operation,
                    selectionStart = start,
                    selectionEnd = end,
                    revision = draft.revision,
                )
                queueSave(draft)
                status.setText(R.string.rich_applied)
            }
            if (changed.isFailure) toast(R.string.rich_selection_error)
        }
        // Link and code block first ask for a URL or language in a child dialog. Its button checks
        // closed and busy again, since either may have changed while the prompt was open.
        if (selected == "link" || selected == "code_block") {
            val input = EditText(context).apply {
                setHint(if (selected == "link") R.string.rich_url else R.string.rich_language)
            }
            children += AlertDialog.Builder(context)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.rich_apply) { _, _ ->
                    if (!closed && !busy) apply(selected, input.text.toString())
                }
                .show()
        } else {
            apply(selected)
        }
    }

    /**
     * Coalesces saves: if a drain job is running, the new draft just replaces pending. Example:
     * three edits during one write mean only the third is written next.
     */
    private fun queueSave(next: RichEditorDraft) {
        synchronized(pendingLock) {
            pending = next
            if (saving) return
            saving = true
        }
        execute {
            while (true) {
                val item = synchronized(pendingLock) {
                    // Finding pending empty and clearing saving happen under the same lock, so a
                    // later queueSave always starts a fresh job. A failed write shows the error
                    // and the loop goes on.
                    pending.also { pending = null }.also { if (it == null) saving = false }
                } ?: return@execute
                val written = runCatching { store.write(scope, item) }
                if (written.isFailure) ui.post {
                    if (!closed) status.setText(R.string.rich_error)
                }
            }
        }
    }

    /**
     * Writes directly rather than through the queue and closes only once the write succeeds. ready
     * is cleared first so the dismiss listener skips its own save.
     */
    private fun saveAndClose() {
        val item = snapshot()
        busy = true
        controls()
        execute {
            val result = runCatching { store.write(scope, item) }
            ui.post {
                if (closed) return@post
                busy = false
                if (result.isSuccess) {
                    ready = false
                    dismiss()
                } else {
                    status.setText(R.string.rich_error)
                }
                controls()
            }
        }
    }

    /**
     * Validation happens before the draft is marked attempted. Persisting the attempted draft
     * first keeps that state in the store even if the bridge call fails.
     */
    private fun submit() {
        if (!RichTextAccessPolicy.canUseEditor()) return
        if (!isCurrent()) {
            dismiss()
            return
        }
        val valid = runCatching { draft.content.validate() }
        if (valid.isFailure) {
            toast(R.string.rich_selection_error)
            return
        }
        draft = RichEditorDraft(
            content = draft.content,
            operation = draft.operation,
            selectionStart = input.selectionStart.coerceAtLeast(0),
            selectionEnd = input.selectionEnd.coerceAtLeast(0),
            attempted = true,
            revision = draft.revision,
        )
        busy = true
        controls()
        val submitted = draft
        execute {
            var recoverable: String? = null
            val result = runCatching {
                store.write(scope, submitted)
                // Aborts after the write if the dialog closed or access was withdrawn meanwhile. A
                // null targetId enqueues a new message, otherwise an edit that needs a revision.
                check(!closed && RichTextAccessPolicy.canUseEditor())
                val targetMessageId = scope.targetId
                val response = JSONObject(
                    if (targetMessageId == null) {
                        NativeBridge.enqueueRichMessage(
                            scope.databasePath,
                            scope.deviceId,
                            scope.conversationId,
                            submitted.operation,
                            submitted.content.json(),
                        )
                    } else {
                        NativeBridge.enqueueRichEdit(
                            scope.databasePath,
                            scope.deviceId,
                            scope.conversationId,
                            targetMessageId,
                            submitted.operation,
                            submitted.content.json(),
                            requireNotNull(submitted.revision),
                        )
                    },
                )
                // The code is stored before throwing so it outlives the runCatching. The store is
                // cleared only after an "ok" response.
                if (!response.optBoolean("ok")) {
                    recoverable = response.optString("errorCode")
                    throw IllegalStateException("RICH_MESSAGE_REJECTED")
                }
                store.clear(scope)
            }
            ui.post {
                if (closed) return@post
                busy = false
                if (result.isSuccess) {
                    ready = false
                    // onAccepted fires only if this editor still matches the current app state,
                    // while the dialog closes either way.
                    if (isCurrent()) onAccepted()
                    dismiss()
                } else {
                    status.setText(R.string.rich_error)
                    recoverable?.let(::offerRecovery)
                }
                controls()
            }
        }
    }

    /**
     * Only the listed codes offer a way back; any other failure just shows the error status.
     */
    private fun offerRecovery(code: String) {
        if (code !in setOf(
                "INVALID_ARGUMENT", "RESOURCE_LIMIT", "EDIT_CONFLICT", "NOT_EDITABLE", "NOT_OWNER",
            )
        ) return
        children += AlertDialog.Builder(context)
            .setTitle(R.string.rich_editor)
            .setMessage(if (scope.targetId != null) R.string.rich_edit_conflict else R.string.rich_rejected)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.rich_continue_editing) { _, _ ->
                if (closed || !isCurrent()) return@setPositiveButton
                busy = true
                controls()
                execute {
                    val loaded = runCatching {
                        // For edits, the editable message is loaded again and must report ok with
                        // a rich object before its revision is used; new messages keep a null
                        // revision.
                        val revision = scope.targetId?.let { expected ->
                            val response = JSONObject(
                                NativeBridge.loadEditableMessage(
                                    scope.databasePath, scope.deviceId, scope.conversationId, expected,
                                ),
                            )
                            check(response.optBoolean("ok") && response.optJSONObject("rich") != null)
                            response.getString("revision")
                        }
                        // Content and selection are kept, while operation and attempted are
                        // omitted and take the RichEditorDraft defaults, which the new draft
                        // passes into fill().
                        return@runCatching RichEditorDraft(
                            content = draft.content,
                            selectionStart = draft.selectionStart,
                            selectionEnd = draft.selectionEnd,
                            revision = revision,
                        ).also { store.write(scope, it) }
                    }
                    ui.post {
                        if (closed) return@post
                        busy = false
                        if (loaded.isSuccess) {
                            draft = loaded.getOrThrow()
                            fill()
                        }
                        if (loaded.isFailure) status.setText(R.string.rich_error)
                        controls()
                    }
                }
            }
            .show()
    }

    /**
     * The executor rejects work once its 64-slot queue is full. Then saving is reset so a later
     * queueSave can start a job, and busy is cleared so the controls come back with the error
     * shown.
     */
    private fun execute(work: () -> Unit) {
        try {
            IO.execute(work)
        } catch (e: RejectedExecutionException) {
            synchronized(pendingLock) { saving = false }
            ui.post {
                if (!closed) {
                    busy = false
                    status.setText(R.string.rich_error)
                    controls()
                }
            }
        }
    }

    private fun toast(message: Int) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    companion object {
        // Order must match the rich_styles spinner entries.
        private val KINDS = listOf(
            "bold", "italic", "underline", "strike", "code", "spoiler", "link",
            "heading", "list_item", "quote", "code_block", "clear",
        )
        // Kinds that go to withBlock instead of withEntity.
        private val BLOCKS = setOf("heading", "list_item", "quote", "code_block")
        // With one thread, jobs from every editor instance run strictly in order. The idle thread
        // exits after 30 seconds because core timeout is allowed, and as a daemon it never keeps
        // the process alive.
        private val IO = ThreadPoolExecutor(
            1,
            1,
            30L,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(64),
        ) { Thread(it, "rich-editor-io").apply { isDaemon = true } }
                    .apply { allowCoreThreadTimeOut(true) }
    }
}
