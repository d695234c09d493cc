/*
 * Loads, edits, persists and submits one message-edit draft at a time, and publishes progress
 * through a state flow plus a separate acceptance flow. Public methods change state on the main
 * thread and send storage and repository work to one shared single-thread scheduled executor.
 * Results come back through post, which drops them once the generation counter has moved on or the
 * model is cleared. The working draft lives in record, typed changes queue in pending until
 * flushWrites stores them, and submit marks the draft attempted before sending it. Drafts left by
 * deactivate wait in retainedDrafts until a background write succeeds, and restoreForScope writes
 * them before it reads the active draft.
 */
package com.belmeza.messenger.ui.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.belmeza.messenger.data.SessionCredentials
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException

internal class MessageEditModel @JvmOverloads constructor(
    application: Application,
    private val storage: MessageEditStorage = EncryptedMessageEditStorage(application),
    private val repository: MessageEditRepository = NativeMessageEditRepository(),
) : AndroidViewModel(application) {
    /**
     * Identifies one message's draft inside a scope, so pending holds at most one queued write per
     * message and a newer write replaces an older one.
     */
    private data class Key(val scope: MessageEditScope, val eventId: String)
    /**
     * Carries the generation the write was queued under, so its completion is dropped if the
     * editor has since been reset.
     */
    private data class Write(val draft: MessageEditDraft, val generation: Long)

    /**
     * record, loaded, latestOriginal and acceptanceRevision are read and changed on this looper;
     * background results reach them only through posts.
     */
    private val main = Handler(Looper.getMainLooper())
    private val mutable = MutableStateFlow(MessageEditState())
    val state: StateFlow<MessageEditState> = mutable.asStateFlow()
    private val mutableAcceptance = MutableStateFlow<MessageEditAcceptance?>(null)
    val acceptance: StateFlow<MessageEditAcceptance?> = mutableAcceptance.asStateFlow()
    /**
     * Only incremented inside main-thread posts, so each published acceptance gets a larger
     * revision than the one before.
     */
    private var acceptanceRevision = 0L
    @Volatile private var closed = false
    /**
     * Read from the io thread in loadOriginal and post checks, hence volatile; begin,
     * restoreForScope, deactivate and onCleared bump it to invalidate work already in flight.
     */
    @Volatile private var generation = 0L
    /**
     * True once record holds a draft the user may edit or submit; editText and submit refuse while
     * it is false.
     */
    private var loaded = false
    /**
     * The last original returned by the repository, kept so acceptReviewedRevision can rebase onto
     * its revision.
     */
    private var latestOriginal: MessageEditOriginal? = null

    private var record: MessageEditDraft? = null
    private val pending = ConcurrentHashMap<Key, Write>()
    /**
     * Set while a flush task is queued or running, so repeated edits schedule at most one task at
     * a time.
     */
    private val writeScheduled = AtomicBoolean()

    // Drafts of deactivated scopes, kept in memory until they are written to storage.
    private val retainedDrafts = ConcurrentHashMap<MessageEditScope, MessageEditDraft>()

    val isLoaded: Boolean
        get() = loaded

    /**
     * Clears only the acceptance the caller saw: if revision 4 was published after the UI read 3,
     * acknowledging 3 leaves 4 in place.
     */
    fun acknowledgeAcceptance(revision: Long) {
        if (mutableAcceptance.value?.revision == revision) {
            mutableAcceptance.value = null
        }
    }

    /**
     * Works only from IDLE. On the io thread it first stores any retained draft for the scope,
     * then drains pending writes for it, and only then reads the active draft, so the read sees
     * the newest text.
     */
    fun restoreForScope(scope: MessageEditScope) {
        if (closed || mutable.value.phase != MessageEditPhase.IDLE) return
        val request = ++generation
        mutable.value = MessageEditState(
            scope = scope,
            phase = MessageEditPhase.LOADING,
            savedRevision = mutable.value.savedRevision,
        )
        io.execute {
            // If the retained draft cannot be written, it becomes record and is shown in ERROR, so
            // its text stays editable rather than being replaced by older storage.
            retainedDrafts[scope]?.let { draft ->
                try {
                    storage.write(scope, draft)
                } catch (_: Exception) {
                    post(request) {
                        record = draft
                        loaded = true
                        mutable.value = asState(
                            draft,
                            scope,
                            MessageEditPhase.ERROR,
                            MessageEditError.STORAGE_ERROR,
                        )
                    }
                    return@execute
                }
                // The two-argument remove leaves the entry alone if deactivate stored a different
                // draft for this scope meanwhile.
                retainedDrafts.remove(scope, draft)
            }
            val draft = try {
                pending.keys.filter { it.scope == scope }.forEach { key ->
                    val write = pending.remove(key) ?: return@forEach
                    try {
                        storage.write(scope, write.draft)
                    } catch (exception: Exception) {
                        // putIfAbsent requeues the failed write unless a newer edit has already
                        // taken its slot.
                        pending.putIfAbsent(key, write)
                        throw exception
                    }
                }
                storage.readActive(scope)
            } catch (_: Exception) {
                post(request) {
                    mutable.value = mutable.value.copy(
                        phase = MessageEditPhase.ERROR,
                        error = MessageEditError.STORAGE_ERROR,
                    )
                }
                return@execute
            }
            // With no active draft stored, the editor returns to an empty idle state.
            if (draft == null) {
                post(request) {
                    mutable.value = MessageEditState(savedRevision = mutable.value.savedRevision)
                }
                return@execute
            }
            loadOriginal(Key(scope, draft.eventId), request, draft, attempt = 0)
        }
    }

    /**
     * Repeated calls for a message that is already loading, or loaded and not yet saved, are
     * ignored; otherwise a new generation is started and earlier callbacks are discarded.
     */
    fun begin(scope: MessageEditScope, eventId: String) {
        val current = mutable.value
        if (current.scope == scope &&
            current.eventId == eventId &&
            current.phase != MessageEditPhase.IDLE &&
            current.phase != MessageEditPhase.SAVED &&
            (loaded || current.phase == MessageEditPhase.LOADING)
        ) {
            return
        }
        val request = ++generation
        // Cleared here so editText and submit refuse until the load result is posted.
        loaded = false
        record = null
        mutable.value = MessageEditState(
            scope = scope,
            eventId = eventId,
            phase = MessageEditPhase.LOADING,
            savedRevision = current.savedRevision,
        )
        io.execute {
            // A write still queued for this message is stored first, so the read below returns the
            // latest typed text.
            pending.remove(Key(scope, eventId))?.let { write ->
                try {
                    storage.write(scope, write.draft)
                } catch (_: Exception) {
                    post(request) {
                        record = write.draft
                        loaded = true
                        mutable.value = asState(
                            write.draft,
                            scope,
                            MessageEditPhase.ERROR,
                            MessageEditError.STORAGE_ERROR,
                        )
                    }
                    return@execute
                }
            }
            val saved = try {
                // saved is null when no draft is stored; loadOriginal then builds one from the
                // original message.
                storage.read(scope, eventId)
            } catch (_: Exception) {
                post(request) {
                    mutable.value = mutable.value.copy(
                        phase = MessageEditPhase.ERROR,
                        error = MessageEditError.STORAGE_ERROR,
                    )
                }
                return@execute
            }
            loadOriginal(Key(scope, eventId), request, saved, attempt = 0)
        }
    }

    /**
     * Runs on the io thread. While the repository reports PREPARING it reschedules itself every 50
     * ms; attempts 0 to 48 retry, so at most 50 calls over about 2.45 s before the error is shown.
     */
    private fun loadOriginal(
        key: Key,
        request: Long,
        saved: MessageEditDraft?,
        attempt: Int,
    ) {
        // Stops retries and loads started under an older generation, for example after begin
        // picked another message.
        if (closed || generation != request) return
        val original = try {
            repository.loadVersioned(key.scope, key.eventId)
        } catch (exception: Exception) {
            val error = code(exception)
            if (error == MessageEditError.PREPARING && attempt < 49) {
                io.schedule(
                    { loadOriginal(key, request, saved, attempt + 1) },
                    50,
                    TimeUnit.MILLISECONDS,
                )
                return
            }
            // With a stored draft, the failure still leaves that draft loaded and editable in
            // ERROR; without one, loaded stays false.
            post(request) {
                record = saved
                loaded = saved != null
                mutable.value = saved?.let {
                    asState(
                        it,
                        key.scope,
                        MessageEditPhase.ERROR,
                        error,
                    )
                } ?: mutable.value.copy(
                    phase = MessageEditPhase.ERROR,
                    error = error,
                )
            }
            return
        }
        // A fresh draft puts the caret at the end: original text "hello" gives selection 5..5, and
        // it is based on the original's revision.
        val draft = saved ?: MessageEditDraft(
            eventId = key.eventId,
            text = original.text,
            selectionStart = original.text.length,
            selectionEnd = original.text.length,
            operationId = UUID.randomUUID().toString(),
            baseRevision = original.revision,
            caption = original.caption,
            entitiesJson = original.entitiesJson,
        )
        val error = try {
            // A new draft is stored before it is shown; a write failure is reported as
            // STORAGE_ERROR.
            if (saved == null) storage.write(key.scope, draft)
            when {
                // A conflict is raised only for a stored, unattempted draft when both revisions
                // are known and differ, e.g. base 7 against server 9; attempted drafts skip the
                // check.
                saved == null || saved.attempted || original.revision == null -> null
                saved.baseRevision != original.revision -> MessageEditError.EDIT_CONFLICT
                else -> null
            }
        } catch (_: Exception) {
            MessageEditError.STORAGE_ERROR
        }
        post(request) {
            latestOriginal = original
            record = draft
            loaded = true
            // The original's text is exposed only with EDIT_CONFLICT, so the UI can show what
            // changed on the server.
            mutable.value = asState(
                draft,
                key.scope,
                if (error == null) MessageEditPhase.EDITING else MessageEditPhase.ERROR,
                error,
            ).copy(
                latestOriginal = if (error == MessageEditError.EDIT_CONFLICT) original.text else null,
            )
        }
    }

    /**
     * Reloads the original under the current generation and keeps the existing draft, so it is
     * checked again against the newest server revision.
     */
    fun reviewConflict() {
        val current = mutable.value
        val scope = current.scope ?: return
        val draft = record ?: return
        // Attempted drafts are not reviewed, since whether the server applied them is unknown.
        if (draft.attempted || current.phase == MessageEditPhase.SUBMITTING || current.phase == MessageEditPhase.LOADING) {
            return
        }
        val request = generation
        mutable.value = current.copy(phase = MessageEditPhase.LOADING)
        io.execute { loadOriginal(Key(scope, draft.eventId), request, draft, attempt = 0) }
    }

    /**
     * Rebases a conflicted draft onto the reviewed revision and gives it a new operation id, then
     * stores it in the background.
     */
    fun acceptReviewedRevision() {
        val current = mutable.value
        val scope = current.scope ?: return
        val draft = record ?: return
        val original = latestOriginal ?: return
        // Requires a conflict currently shown and a reviewed original with a known revision.
        if (current.error != MessageEditError.EDIT_CONFLICT ||
            current.latestOriginal == null ||
            draft.attempted ||
            original.revision == null
        ) {
            return
        }
        record = draft.copy(
            operationId = UUID.randomUUID().toString(),
            baseRevision = original.revision,
        )
        mutable.value = asState(record!!, scope, MessageEditPhase.EDITING, null)
        pending[Key(scope, record!!.eventId)] = Write(record!!, generation)
        flushWrites()
    }

    fun editText(text: String, selectionStart: Int, selectionEnd: Int) {
        val current = mutable.value
        val draft = record ?: return
        val scope = current.scope ?: return
        // A conflict review's reload puts its draft back when it finishes, so edits wait for it.
        if (!loaded || current.phase == MessageEditPhase.SUBMITTING || current.phase == MessageEditPhase.SAVED ||
            current.phase == MessageEditPhase.LOADING
        ) return
        // Clamps the selection to the text: start 12 on a 5-character text becomes 5, and -1
        // becomes 0.
        val safeStart = selectionStart.coerceIn(0, text.length)
        val safeEnd = selectionEnd.coerceIn(0, text.length)
        val selectionChanged = safeStart != draft.selectionStart || safeEnd != draft.selectionEnd
        if (text == draft.text && !selectionChanged) return
        // An attempted draft may still move its selection but not change its text until the
        // outcome is known.
        if (draft.attempted && text != draft.text) {
            mutable.value = current.copy(error = MessageEditError.RETRY_REQUIRED)
            return
        }
        // The limit counts UTF-8 bytes, so "é" counts as two.
        if (text.toByteArray(Charsets.UTF_8).size > EncryptedMessageEditStorage.MAX_DRAFT_BYTES) {
            mutable.value = current.copy(error = MessageEditError.DRAFT_TOO_LARGE)
            return
        }
        val entitiesJson = try {
            // Caption entities are remapped from the old text to the new one; a malformed result
            // rejects the edit and record stays unchanged.
            if (draft.caption) {
                CaptionEntities.remap(draft.text, text, draft.entitiesJson)
            } else {
                draft.entitiesJson
            }
        } catch (_: IllegalArgumentException) {
            mutable.value = current.copy(error = MessageEditError.INVALID_ARGUMENT)
            return
        } catch (_: JSONException) {
            mutable.value = current.copy(error = MessageEditError.INVALID_ARGUMENT)
            return
        }
        val textChanged = text != draft.text
        val next = draft.copy(
            text = text,
            selectionStart = safeStart,
            selectionEnd = safeEnd,
            operationId = if (textChanged) UUID.randomUUID().toString() else draft.operationId,
            entitiesJson = entitiesJson,
        )
        // For captions the serialized draft, entities included, must also fit the limit.
        if (next.caption && next.storageJson().toByteArray(Charsets.UTF_8).size > EncryptedMessageEditStorage.MAX_DRAFT_BYTES) {
            mutable.value = current.copy(error = MessageEditError.DRAFT_TOO_LARGE)
            return
        }
        record = next
        // An unresolved edit conflict keeps its phase and error until it is reviewed.
        val resumeEditing = textChanged && current.error != MessageEditError.EDIT_CONFLICT
        mutable.value = asState(
            next,
            scope,
            if (resumeEditing) MessageEditPhase.EDITING else current.phase,
            if (resumeEditing) null else current.error,
        )
        // Replaces any older queued write for this message, so bursts of typing collapse into
        // fewer storage writes.
        pending[Key(scope, next.eventId)] = Write(next, generation)
        flushWrites()
    }

    /**
     * Drains pending on the io thread. After the loop it clears the flag and checks pending again,
     * so a write queued after its key was passed is still flushed.
     */
    private fun flushWrites() {
        if (!writeScheduled.compareAndSet(false, true)) return
        io.execute {
            for (key in pending.keys) {
                val write = pending.remove(key) ?: continue
                val error = try {
                    storage.write(key.scope, write.draft)
                    null
                } catch (_: Exception) {
                    MessageEditError.STORAGE_ERROR
                }
                post(write.generation) {
                    // Stale completions are ignored: savedRevision grows only when the stored
                    // draft still equals record and no submit is running.
                    if (mutable.value.phase != MessageEditPhase.SUBMITTING && record == write.draft) {
                        mutable.value = mutable.value.copy(
                            error = error ?: mutable.value.error,
                            savedRevision = mutable.value.savedRevision + if (error == null) 1 else 0,
                        )
                    }
                }
            }
            writeScheduled.set(false)
            if (pending.isNotEmpty()) flushWrites()
        }
    }

    /**
     * Checks run on the main thread: the credentials must belong to the scope's device, and the
     * text must be non-blank unless it is a caption and at most 4096 UTF-8 bytes.
     */
    fun submit(credentials: SessionCredentials) {
        val scope = mutable.value.scope ?: return
        val draft = record ?: return
        if (!loaded || mutable.value.phase == MessageEditPhase.SUBMITTING || mutable.value.phase == MessageEditPhase.SAVED) return
        if (credentials.deviceId != scope.deviceId) {
            mutable.value = mutable.value.copy(error = MessageEditError.ACCOUNT_MISMATCH)
            return
        }
        if ((!draft.caption && draft.text.isBlank()) ||
            draft.text.toByteArray(Charsets.UTF_8).size > 4096
        ) {
            mutable.value = mutable.value.copy(error = MessageEditError.INVALID_ARGUMENT)
            return
        }
        // The attempted flag is stored before repository.submit, so a later load knows a send may
        // have happened.
        val marked = draft.copy(attempted = true)
        record = marked
        // Drops any queued write so an older unattempted draft cannot overwrite the marked one.
        pending.remove(Key(scope, marked.eventId))
        val request = generation
        mutable.value = mutable.value.copy(phase = MessageEditPhase.SUBMITTING)
        io.execute {
            var accepted = false
            val error = try {
                storage.write(scope, marked)
                repository.submit(scope, marked, credentials)
                accepted = true
                // After acceptance, a retained draft for this same operation is discarded.
                retainedDrafts.computeIfPresent(scope) { _, retained ->
                    if (retained.operationId == marked.operationId) null else retained
                }
                // Uses main.post rather than post, so the acceptance is published even if the
                // editor was deactivated meanwhile; only clearing the model blocks it.
                main.post {
                    if (!closed) {
                        mutableAcceptance.value =
                            MessageEditAcceptance(scope, ++acceptanceRevision)
                    }
                }
                // If this removal throws, accepted is already true, so the draft keeps its
                // attempted flag and the state shows the storage error.
                storage.remove(scope, marked.eventId)
                null
            } catch (exception: Exception) {
                code(exception)
            }
            // A definite rejection clears the attempted flag; ambiguous failures keep it.
            val persisted = if (!accepted && error != null && error !in ambiguousErrors) {
                val reset = marked.copy(attempted = false)
                try {
                    storage.write(scope, reset)
                    reset
                } catch (_: Exception) {
                    marked
                }
            } else marked
            // Keeps a retained draft for this operation in step: dropped on success, replaced by
            // the persisted draft on failure.
            retainedDrafts.computeIfPresent(scope) { _, retained ->
                when {
                    retained.operationId != marked.operationId -> retained
                    error == null -> null
                    else -> persisted
                }
            }
            post(request) {
                record = persisted
                mutable.value = mutable.value.copy(
                    phase = if (error == null) MessageEditPhase.SAVED else MessageEditPhase.ERROR,
                    error = error,
                    savedRevision = mutable.value.savedRevision + if (error == null) 1 else 0,
                )
            }
        }
    }

    /**
     * Returns false when no message is active or work is in progress; SUBMITTING is reused as the
     * busy phase so edits and submits wait during the removal.
     */
    fun cancel(): Boolean {
        val scope = mutable.value.scope ?: return false
        val eventId = mutable.value.eventId ?: return false
        if (mutable.value.phase == MessageEditPhase.SUBMITTING ||
            mutable.value.phase == MessageEditPhase.LOADING
        ) return false
        val request = generation
        // Drops a write still queued for this message so it is not stored after the removal.
        pending.remove(Key(scope, eventId))
        mutable.value = mutable.value.copy(
            phase = MessageEditPhase.SUBMITTING,
            error = null,
        )
        io.execute {
            val error = try {
                storage.remove(scope, eventId)
                retainedDrafts.computeIfPresent(scope) { _, draft ->
                    if (draft.eventId == eventId) null else draft
                }
                null
            } catch (_: Exception) {
                MessageEditError.STORAGE_ERROR
            }
            post(request) {
                if (error == null) {
                    retainedDrafts.remove(scope)
                    record = null
                    // record is null by now, so deactivate retains nothing.
                    deactivate()
                } else {
                    mutable.value = mutable.value.copy(phase = MessageEditPhase.ERROR, error = error)
                }
            }
        }
        return true
    }

    fun acknowledgeSaved() {
        if (mutable.value.phase == MessageEditPhase.SAVED) deactivate()
    }

    /**
     * Unless the edit was saved, the current draft is kept in retainedDrafts and written in the
     * background; while a submit is running no write is scheduled. Then the generation moves on
     * and the state resets.
     */
    fun deactivate() {
        val scope = mutable.value.scope
        val draft = record
        if (scope != null && draft != null && mutable.value.phase != MessageEditPhase.SAVED) {
            // At most 16 scopes are retained; a 17th new scope gets STORAGE_ERROR and stays active
            // instead of deactivating.
            if (!retainedDrafts.containsKey(scope) && retainedDrafts.size >= 16) {
                mutable.value = mutable.value.copy(error = MessageEditError.STORAGE_ERROR)
                return
            }
            retainedDrafts[scope] = draft
            if (mutable.value.phase != MessageEditPhase.SUBMITTING) {
                io.execute {
                    try {
                        storage.write(scope, draft)
                    } catch (_: Exception) {
                        return@execute
                    }
                    // Removed only if still the same draft, so a newer retained draft for this
                    // scope survives.
                    retainedDrafts.remove(scope, draft)
                }
            }
        }
        generation += 1
        record = null
        latestOriginal = null
        loaded = false
        mutable.value = MessageEditState(savedRevision = mutable.value.savedRevision)
    }

    /**
     * Copies the draft's text and selection into a state and keeps the current savedRevision;
     * caption and entities are not part of the state.
     */
    private fun asState(
        draft: MessageEditDraft,
        scope: MessageEditScope,
        phase: MessageEditPhase,
        error: MessageEditError?,
    ): MessageEditState = MessageEditState(
        scope = scope,
        eventId = draft.eventId,
        text = draft.text,
        selectionStart = draft.selectionStart,
        selectionEnd = draft.selectionEnd,
        phase = phase,
        error = error,
        savedRevision = mutable.value.savedRevision,
    )

    /**
     * Any exception that is not a MessageEditException is reported as STORAGE_ERROR.
     */
    private fun code(exception: Exception): MessageEditError =
        (exception as? MessageEditException)?.code ?: MessageEditError.STORAGE_ERROR

    private fun post(request: Long, action: () -> Unit) {
        main.post {
            // Checked when the action runs on the main thread, so a result that arrives after
            // deactivate or clearing is dropped.
            if (!closed && generation == request) action()
        }
    }

    /**
     * Bumping the generation makes pending posts and loadOriginal retries stop.
     */
    override fun onCleared() {
        closed = true
        generation++
        super.onCleared()
    }

    companion object {
        /**
         * Shared by every instance; one thread runs storage work in submission order, and schedule
         * drives the PREPARING retries.
         */
        private val io: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "message-edit-io")
        }

        // Failures after which it is unknown whether the server applied the edit.
        private val ambiguousErrors = setOf(
            MessageEditError.STORAGE_ERROR,
            MessageEditError.ABI_UNAVAILABLE,
            MessageEditError.OPERATION_CONFLICT,
            MessageEditError.RETRY_REQUIRED,
        )
    }
}
