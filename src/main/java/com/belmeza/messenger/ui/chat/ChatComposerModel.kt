/*
 * Keeps each chat's composer draft in a StateFlow for the UI and does all draft reads, writes,
 * legacy recovery, sends and retries on one shared background thread, posting results back to the
 * main looper. Drafts come in either as list batches of up to 32 or through single loads. Edits
 * update state at once and queue a coalesced write. Sending hands the draft to the durable queue,
 * which also clears the stored copy. Each task captures the generation when it starts and drops
 * its result if bindDevice has changed it since, or if the model was cleared. The plain sets and
 * flags are also changed inside main-looper callbacks, so the public methods are meant to be
 * called on the main thread.
 */
package com.belmeza.messenger.ui.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.belmeza.messenger.DurableSendQueue
import com.belmeza.messenger.NativeBridge
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ChatComposerModel(application: Application) : AndroidViewModel(application) {
    /**
     * One queued edit, together with the store and generation current when it was made, so a write
     * that runs after a rebind still targets the old store and its result is ignored.
     */
    private data class PendingDraft(
        val id: String,
        val draft: ChatDraft,
        val store: ChatDraftStore,
        val generation: Long,
    )

    /**
     * This store is replaced on each rebind, so background tasks copy the current instance before
     * they start.
     */
    private var drafts = ChatDraftStore(application)
    private var ownerDeviceId: String? = null
    private var ownerEnabled = true
    private val queue = DurableSendQueue(application)
    private val main = Handler(Looper.getMainLooper())
    private val mutable = MutableStateFlow(ComposerState())
    val state: StateFlow<ComposerState> = mutable.asStateFlow()
    /**
     * Holds the ids with a read in flight, from either a batch or a single load.
     */
    private val loading = mutableSetOf<String>()
    private val listPending = linkedSetOf<String>()
    /**
     * Ids already sent in a batch are not batched again, even if their read failed, until the next
     * rebind.
     */
    private val listAttempted = mutableSetOf<String>()
    /**
     * Holds the ids whose load() arrived while their batch read was still running.
     */
    private val chatRequestedDuringListLoad = mutableSetOf<String>()
    /**
     * This map is concurrent because the io thread removes entries while the main thread adds
     * them.
     */
    private val pendingWrites = ConcurrentHashMap<String, PendingDraft>()
    /**
     * Keeps at most one flush loop queued on the io thread at a time.
     */
    private val draftWriteScheduled = AtomicBoolean(false)
    private var listLoading = false
    private var closed = false
    /**
     * Volatile because retry also reads it on the io thread.
     */
    @Volatile private var generation = 0L

    fun bindDevice(deviceId: String?) {
        // The initial state (enabled, null id) does not match bindDevice(null), so that first call
        // still resets the model and disables it.
        if (ownerEnabled == (deviceId != null) && ownerDeviceId == deviceId) return
        // Bumping the generation makes every in-flight callback a no-op. Queued writes in
        // pendingWrites are left in place, so they still run against their old store.
        generation += 1L
        ownerDeviceId = deviceId
        ownerEnabled = deviceId != null
        drafts = ChatDraftStore(getApplication(), deviceId)
        loading.clear()
        listPending.clear()
        listAttempted.clear()
        chatRequestedDuringListLoad.clear()
        listLoading = false
        mutable.value = ComposerState()
    }

    /**
     * Replaces any queued ids instead of appending. For example, ["a", "b", " "] with "a" already
     * loaded queues only "b".
     */
    fun loadForList(conversationIds: Iterable<String>) {
        if (closed || !ownerEnabled) return
        listPending.clear()
        conversationIds.filterTo(listPending) {
            it.isNotBlank() && it !in mutable.value.loaded && it !in loading && it !in listAttempted
        }
        loadNextListBatch()
    }

    private fun loadNextListBatch() {
        if (closed || !ownerEnabled || listLoading) return
        // Ids skipped by the filter stay in listPending and are checked again next time. For
        // example, 70 eligible ids go out as batches of 32, 32 and 6.
        val batch = listPending.filter { it !in mutable.value.loaded && it !in loading }.take(32)
        listPending.removeAll(batch.toSet())
        if (batch.isEmpty()) return
        // Only one batch is in flight at a time; its callback clears this flag and chains the next
        // batch.
        listLoading = true
        loading.addAll(batch)
        listAttempted.addAll(batch)
        val run = generation
        val store = drafts
        io.execute {
            // Each read is wrapped on its own so one failing chat does not fail the batch; a
            // failed hasLegacy check counts as false.
            val loaded = batch.associateWith { runCatching { store.read(it) } }
            val legacy = batch.filter { runCatching { store.hasLegacy(it) }.getOrDefault(false) }.toSet()
            main.post {
                // On a stale generation this flag is not reset here, because bindDevice has
                // already cleared it.
                if (closed || run != generation) return@post
                listLoading = false
                loading.removeAll(batch.toSet())
                if (closed) return@post
                // Failed reads are dropped: the chat stays unloaded, and only an explicit load
                // will retry it.
                val values = loaded.mapNotNull { (id, result) -> result.getOrNull()?.let { id to it } }.toMap()
                // State, including the legacy flags for the whole batch, changes only if at least
                // one read succeeded.
                if (values.isNotEmpty()) {
                    mutable.value = mutable.value.copy(
                        drafts = mutable.value.drafts + values,
                        loaded = mutable.value.loaded + values.keys,
                        legacyDrafts = (mutable.value.legacyDrafts - batch.toSet()) + legacy,
                    )
                }
                // remove() runs first for every id, so all requests are cleared. Only chats whose
                // batch read failed get their own load, which then reports the error.
                val explicit = batch.filter { id -> chatRequestedDuringListLoad.remove(id) && id !in values }
                explicit.forEach(::load)
                loadNextListBatch()
            }
        }
    }

    fun load(id: String) {
        if (closed || !ownerEnabled || id in mutable.value.loaded) return
        // A false result here means a read for this id is already in flight.
        if (!loading.add(id)) {
            // A list batch read may already be running for this chat; request a
            // separate load once the batch has finished.
            if (id in listAttempted) chatRequestedDuringListLoad.add(id)
            return
        }
        val run = generation; val store = drafts
        io.execute {
            val result = runCatching { store.read(id) }
            val legacy = runCatching { store.hasLegacy(id) }.getOrDefault(false)
            main.post {
                if (closed || run != generation) return@post
                loading.remove(id)
                // A failed read still shows an empty draft but keeps the id out of loaded, so edit
                // and send stay blocked and a later load can retry.
                mutable.value = mutable.value.copy(
                    drafts = mutable.value.drafts + (id to (result.getOrNull() ?: ChatDraft())),
                    loaded = if (result.isSuccess) mutable.value.loaded + id else mutable.value.loaded,
                    errorConversation = if (result.isFailure) id else null,
                    error = result.isFailure,
                    legacyDrafts = if (legacy) mutable.value.legacyDrafts + id else mutable.value.legacyDrafts - id,
                )
            }
        }
    }

    fun edit(id: String, draft: ChatDraft) {
        // Edits are refused until the draft has loaded and while a send or recovery is running for
        // the chat.
        if (closed || !ownerEnabled || id !in mutable.value.loaded || id in mutable.value.saving) return
        mutable.value = mutable.value.copy(drafts = mutable.value.drafts + (id to draft))
        // Latest-wins coalescing: a newer snapshot replaces an older one that has not
        // been written yet.
        pendingWrites[drafts.storageKey(id)] = PendingDraft(id, draft, drafts, generation)
        flushDrafts()
    }

    fun recoverLegacy(id: String) {
        if (closed || !ownerEnabled || id !in mutable.value.legacyDrafts || id in mutable.value.saving) return
        val run = generation; val store = drafts
        mutable.value = mutable.value.copy(saving = mutable.value.saving + id)
        // Any unwritten edit for this chat is discarded instead of written.
        pendingWrites.remove(drafts.storageKey(id))
        io.execute {
            val result = runCatching { store.recoverLegacy(id) }
            main.post {
                if (closed || run != generation) return@post
                // On success the recovered draft is shown and the legacy flag cleared; on failure
                // the flag stays set so recovery can be tried again.
                mutable.value = mutable.value.copy(
                    drafts = result.getOrNull()?.let { mutable.value.drafts + (id to it) } ?: mutable.value.drafts,
                    saving = mutable.value.saving - id,
                    legacyDrafts = if (result.isSuccess) mutable.value.legacyDrafts - id else mutable.value.legacyDrafts,
                    errorConversation = if (result.isFailure) id else null,
                    error = result.isFailure,
                )
            }
        }
    }

    fun reconcileReplyTarget(id: String, messages: JSONArray) {
        val draft = mutable.value.drafts[id] ?: return
        val replyId = draft.replyId ?: return
        if (draft.replyDeleted) return
        // Ids are compared without the "local:" prefix, so "local:abc" and "abc" match.
        val target = (0 until messages.length()).mapNotNull { index ->
            messages.optJSONObject(index)?.takeIf { it.optString("id").removePrefix("local:") == replyId.removePrefix("local:") }
        }.firstOrNull()
        // A target counts as deleted through either the deleted flag or content_kind "deleted".
        if (target != null && (target.optBoolean("deleted") || target.optString("content_kind") == "deleted")) {
            edit(id, draft.copy(replyPreview = null, replyDeleted = true))
            return
        }
        // Without a stored quote the existing preview is kept as is.
        val storedQuote = draft.replyQuote ?: return
        val changed = try {
            // Only text or reply messages can be quoted, and a missing kind counts as text. Any
            // other kind, or a target absent from the array, yields a null preview.
            val quotable = target?.takeIf {
                it.optString("content_kind", "text") in setOf("text", "reply")
            }
            val body = quotable?.optString("body")
            if (body == null) null
            else ReplyQuoteSelection.fromJson(storedQuote).resolve(body)
        } catch (e: IllegalArgumentException) {
            // A corrupt stored quote clears the preview.
            null
        } catch (e: JSONException) {
            null
        }
        // Calling edit only on a real change avoids extra writes.
        if (changed != draft.replyPreview) {
            edit(id, draft.copy(replyPreview = changed, replyDeleted = false))
        }
    }

    fun redactDeletedReply(id: String, expectedTarget: String) {
        val draft = mutable.value.drafts[id] ?: return
        // Does nothing if the reply now points at another message or is already marked deleted.
        if (draft.replyId != expectedTarget || draft.replyDeleted) return
        edit(id, draft.copy(replyPreview = null, replyDeleted = true))
    }

    private fun flushDrafts() {
        // If a flush is already scheduled, the running loop will pick up the new entry.
        if (!draftWriteScheduled.compareAndSet(false, true)) return
        io.execute {
            // The key view of a ConcurrentHashMap is weakly consistent, so entries added during
            // the loop may or may not be seen.
            for (key in pendingWrites.keys) {
                val write = pendingWrites.remove(key) ?: continue
                val result = runCatching { write.store.write(write.id, write.draft) }
                // Results from an older device binding are ignored; a success only
                // clears an error shown for this chat.
                val failed = result.isFailure
                main.post {
                    if (closed || write.generation != generation) return@post
                    // A failure always records the error, while a success changes state only if
                    // this chat is the one showing an error.
                    if (failed || mutable.value.errorConversation == write.id) {
                        mutable.value = mutable.value.copy(
                            errorConversation = if (failed) write.id else null,
                            error = failed,
                        )
                    }
                }
            }
            draftWriteScheduled.set(false)
            // This recheck catches entries added after the loop ended but before the flag was
            // reset, whose own flushDrafts call returned early.
            if (pendingWrites.isNotEmpty()) flushDrafts()
        }
    }

    fun send(id: String, onQueued: (String) -> Unit = {}) {
        if (closed || !ownerEnabled) return
        val current = mutable.value
        val draft = current.drafts[id] ?: return
        // Blank text is never sent, and a send needs the draft loaded and no other save running.
        if (draft.text.isBlank() || id in current.saving || id !in current.loaded) return
        mutable.value = current.copy(saving = current.saving + id)
        val run = generation
        val owner = ownerDeviceId
        val draftStore = drafts
        val key = draftStore.storageKey(id)
        // Drop any pending draft write for this chat; the queue clears the stored draft.
        pendingWrites.remove(key)
        io.execute {
            val result = runCatching {
                queue.enqueueTextAndClearDraft(
                    id, draft.text, draft.replyId, draft.replyPreview,
                    draft.replyQuote, key, owner,
                )
            }
            main.post {
                if (closed || run != generation) return@post
                // On failure the draft stays visible.
                result.getOrNull()?.let { eventId -> runCatching { onQueued(eventId) } }
                // outboxRevision goes up by one only on success.
                mutable.value = mutable.value.copy(
                    drafts = if (result.isSuccess) mutable.value.drafts + (id to ChatDraft()) else mutable.value.drafts,
                    saving = mutable.value.saving - id,
                    errorConversation = if (result.isFailure) id else null,
                    error = result.isFailure,
                    outboxRevision = mutable.value.outboxRevision + if (result.isSuccess) 1L else 0L,
                )
            }
        }
    }

    /**
     * Event ids starting with "local:" are retried through the durable queue; others go through
     * NativeBridge on client.sqlite3, whose JSON reply must have ok set to true.
     */
    fun retry(id: String, eventId: String) {
        if (closed || !ownerEnabled) return
        val run = generation
        io.execute {
            val result = runCatching {
                // The generation is checked again on the io thread, so a retry is rejected if the
                // binding changed before the task ran.
                check(run == generation)
                if (eventId.startsWith("local:")) {
                    check(queue.retry(eventId))
                } else {
                    val db = File(getApplication<Application>().filesDir, "client.sqlite3").absolutePath
                    check(JSONObject(NativeBridge.retryMessage(db, eventId)).optBoolean("ok"))
                }
            }
            main.post {
                if (!closed && run == generation) {
                    mutable.value = mutable.value.copy(
                        errorConversation = if (result.isFailure) id else null,
                        error = result.isFailure,
                        outboxRevision = mutable.value.outboxRevision + if (result.isSuccess) 1L else 0L,
                    )
                }
            }
        }
    }

    override fun onCleared() {
        // The closed flag turns pending callbacks into no-ops. The shared executor is not shut
        // down.
        closed = true
        listPending.clear()
        chatRequestedDuringListLoad.clear()
    }

    companion object {
        /**
         * A single thread runs all reads, writes, recoveries, sends and retries from every
         * instance in order, so work queued earlier always finishes first.
         */
        private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "chat-draft-io")
        }
    }
}
