/*
 * Applies user changes to one account's organization document and publishes the result as
 * observable UI state. Each public action loads the stored state and refuses to proceed if changes
 * are still pending or the revision no longer matches. It then stages a new document under a fresh
 * random operation id, publishes the staged state as busy, and syncs when a token is available.
 * All actions pass through one launcher that ignores new requests while one is active and turns
 * each result or failure into the published state. A single archive undo record is kept and
 * dropped on conflicts, rejections or close.
 */
package com.belmeza.messenger.organization

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class OrganizationOwner(
    private val account: OrganizationScope,
    private val repository: OrganizationRepository,
    scope: CoroutineScope,
    private val token: () -> String?,
) {
    /**
     * Holds the conversation's archived flag before and after the change, plus the document
     * revision the change was staged against.
     */
    private data class ArchiveUndo(
        val conversation: String,
        val previous: Boolean,
        val target: Boolean,
        val revision: Long,
    )

    /**
     * The SupervisorJob is a child of the caller's job, so close() cancels only this owner's work,
     * and cancelling the caller's scope still cancels it.
     */
    private val ownedScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    private val gate = Mutex()
    private val mutable = MutableStateFlow(OrganizationUiState())
    val state: StateFlow<OrganizationUiState> = mutable
    private var job: Job? = null
    private var archiveUndo: ArchiveUndo? = null

    fun canUndoArchive(): Boolean {
        val undo = archiveUndo ?: return false
        val snapshot = mutable.value
        val current = snapshot.data ?: return false
        // Undo is offered only when the stored revision is exactly one past the recorded one: an
        // archive staged at revision 7 can be undone only at revision 8, while the conversation is
        // still at its target flag.
        return !snapshot.busy && current.pendingId == null &&
            current.revision == undo.revision + 1 &&
            current.document.archived(undo.conversation) == undo.target
    }

    fun archive(conversation: String, archived: Boolean) = launch {
        val current = repository.load(account)
        if (current.pendingId != null) throw OrganizationFailure("PENDING_CHANGES")
        // If the conversation is already in the requested state, nothing is staged and any earlier
        // undo record is kept.
        if (current.document.archived(conversation) == archived) return@launch current
        val operation = UUID.randomUUID().toString()
        val staged = repository.stage(
            scope = account,
            operation = operation,
            revision = current.revision,
            document = current.document.withArchive(setOf(conversation), archived),
        )
        // The record is set only after stage returns, so a failed stage cannot leave a record for
        // a change that was never staged.
        archiveUndo = ArchiveUndo(conversation, current.document.archived(conversation), archived, current.revision)
        mutable.value = OrganizationUiState(staged, busy = true)
        // Without a token, the staged state is the result and stays pending until a later sync.
        token()?.let { repository.sync(account, it) } ?: staged
    }

    fun undoArchive() = launch {
        val undo = archiveUndo ?: throw OrganizationFailure("RESULT_UNAVAILABLE")
        val current = repository.load(account)
        if (current.pendingId != null) throw OrganizationFailure("PENDING_CHANGES")
        // Any other revision or flag means the document changed after the archive, so the record
        // is discarded rather than reverting newer data.
        if (current.revision != undo.revision + 1 || current.document.archived(undo.conversation) != undo.target) {
            archiveUndo = null
            throw OrganizationFailure("REVISION_CONFLICT")
        }
        val operation = UUID.randomUUID().toString()
        val staged = repository.stage(
            scope = account,
            operation = operation,
            revision = current.revision,
            document = current.document.withArchive(setOf(undo.conversation), undo.previous),
        )
        archiveUndo = null
        mutable.value = OrganizationUiState(staged, busy = true)
        token()?.let { repository.sync(account, it) } ?: staged
    }

    fun close() {
        archiveUndo = null
        // Once cancelled, coroutines launched later in this scope are cancelled before their body
        // runs.
        ownedScope.coroutineContext[Job]?.cancel()
    }

    fun loadAndSync() = launch {
        val loaded = repository.load(account)
        mutable.value = OrganizationUiState(loaded, busy = true)
        token()?.let { repository.sync(account, it) } ?: loaded
    }

    fun load() = launch { repository.load(account) }

    fun sync() = launch {
        val token = token() ?: throw OrganizationFailure("AUTH_REQUIRED")
        repository.sync(account, token)
    }

    fun discardRejected() = launch {
        archiveUndo = null
        val current = repository.load(account)
        // Only an operation that is both pending and rejected can be discarded.
        if (!current.rejected || current.pendingId == null) throw OrganizationFailure("OPERATION_CONFLICT")
        repository.discardRejected(account, current.pendingId)
    }

    fun mute(conversation: String, durationMs: Long?) = launch {
        val current = repository.load(account)
        if (current.pendingId != null) throw OrganizationFailure("PENDING_CHANGES")
        // A timed mute lasts at most 48 hours and ends relative to the server clock.
        val until = durationMs?.let {
            // The range is 1 to 172,800,000 ms. A one-hour mute (3,600,000) ends at server now
            // plus 3,600,000. A value out of range fails require and is reported as STORAGE_ERROR.
            require(it in 1..172_800_000)
            (repository.serverNow(account) ?: throw OrganizationFailure("TIME_UNAVAILABLE")) + it
        }
        val operation = UUID.randomUUID().toString()
        val staged = repository.stage(
            scope = account,
            operation = operation,
            revision = current.revision,
            document = current.document.withMute(conversation, until),
        )
        mutable.value = OrganizationUiState(staged, busy = true)
        token()?.let { repository.sync(account, it) } ?: staged
    }

    fun commit(
        document: OrganizationDocument,
        expectedRevision: Long? = mutable.value.data?.revision,
    ) = launch {
        val current = repository.load(account)
        if (current.pendingId != null) throw OrganizationFailure("PENDING_CHANGES")
        if (expectedRevision == null || expectedRevision != current.revision) {
            throw OrganizationFailure("REVISION_CONFLICT")
        }
        val operation = UUID.randomUUID().toString()
        val staged = repository.stage(account, operation, expectedRevision, document)
        mutable.value = OrganizationUiState(staged, busy = true)
        token()?.let { repository.sync(account, it) } ?: staged
    }

    // Only one operation runs at a time; requests made while one is active are dropped.
    private fun launch(action: suspend () -> OrganizationState) {
        // The check and the assignment of job are not made under the mutex.
        if (job?.isActive == true) return
        job = ownedScope.launch {
            gate.withLock {
                // The last error is cleared and busy is set before the action runs.
                mutable.value = mutable.value.copy(busy = true, error = null)
                mutable.value = try {
                    val result = action()
                    if (result.rejected) archiveUndo = null
                    OrganizationUiState(result)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that it propagates and is not published as an
                    // error.
                    throw error
                } catch (error: Exception) {
                    // After a failure, the stored state is reloaded so the UI shows what was
                    // actually persisted. If the reload also fails, the last published data is
                    // kept.
                    val current = try {
                        repository.load(account)
                    } catch (reloadError: CancellationException) {
                        throw reloadError
                    } catch (reloadError: Exception) {
                        mutable.value.data
                    }
                    if (current?.rejected == true) archiveUndo = null
                    OrganizationUiState(
                        data = current,
                        error = (error as? OrganizationFailure)?.code ?: "STORAGE_ERROR",
                    )
                }
            }
        }
    }
}
