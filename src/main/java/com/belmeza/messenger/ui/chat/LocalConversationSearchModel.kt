/*
 * Runs paged, cancellable searches of one conversation through a repository and publishes the
 * progress as a StateFlow of ConversationSearchState. It also mirrors the query, filters, date
 * range, anchor and selection into SavedStateHandle under "search." keys, so a recreated model can
 * reopen the same search. Every change goes through start, which first calls cancelJobs and then
 * launches one coroutine that begins a native handle and pulls pages of 50, pausing for loadMore
 * after each page that has hits. loadWindow fetches context around a hit using that same handle. A
 * generation counter and a window token let late results from superseded coroutines be dropped,
 * and the handles map lets exactly one party cancel each native handle.
 */
package com.belmeza.messenger.ui.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmeza.messenger.data.LocalConversationSearchRepository
import com.belmeza.messenger.data.LocalMessageWindow
import com.belmeza.messenger.data.LocalSearchAttachmentKind
import com.belmeza.messenger.data.LocalSearchDateRange
import com.belmeza.messenger.data.LocalSearchError
import com.belmeza.messenger.data.LocalSearchException
import com.belmeza.messenger.data.LocalSearchFilters
import com.belmeza.messenger.data.LocalSearchHit
import com.belmeza.messenger.data.LocalSearchScope
import com.belmeza.messenger.data.NativeLocalConversationSearchRepository
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore

internal class LocalConversationSearchModel @JvmOverloads constructor(
    private val saved: SavedStateHandle,
    private val repository: LocalConversationSearchRepository =
        NativeLocalConversationSearchRepository()
) : ViewModel() {
    private val mutable = MutableStateFlow(ConversationSearchState())
    val state: StateFlow<ConversationSearchState> = mutable.asStateFlow()
    /**
     * cancelJobs raises this value. Each coroutine captures it at launch and compares it through
     * current(). It is volatile because the begin block reads it on an IO thread.
     */
    @Volatile private var generation = 0L
    /**
     * Maps a request generation to the scope and native handle it opened. It is concurrent because
     * entries are added on IO threads and removed from both the main thread and finally blocks.
     */
    private val handles = ConcurrentHashMap<Long, Pair<LocalSearchScope, String>>()
    private var scope: LocalSearchScope? = null
    private var searchJob: Job? = null
    private var windowJob: Job? = null
    /**
     * Advanced by loadWindow, backToResults and cancelJobs, so only the newest window request may
     * publish. The UI also uses it to acknowledge a delivery.
     */
    private var windowToken = 0L
    private var lastWindow: LocalMessageWindow? = null
    /**
     * A conflated channel: several loadMore calls made before the coroutine waits collapse into a
     * single extra page. It is replaced on every cancelJobs.
     */
    private var more: Channel<Unit> = Channel(Channel.CONFLATED)
    private var pausedForBackground = false

    /**
     * Keeps the query and filters so that resume can rerun them, but drops the running search, the
     * window and the selection.
     */
    fun pauseForBackground() {
        if (!mutable.value.active || pausedForBackground) return
        pausedForBackground = true
        cancelJobs()
        mutable.value = mutable.value.copy(loadingWindow = false, window = null, selectedId = null)
    }

    /**
     * Reruns the search from scratch through start, so hits gathered before the pause are not
     * kept.
     */
    fun resumeFromBackground() {
        if (!pausedForBackground || !mutable.value.active) return
        pausedForBackground = false
        start(mutable.value.query)
    }

    fun isOwnedBy(value: LocalSearchScope): Boolean = mutable.value.active && scope == value

    /**
     * Restores only when a query was saved and the saved database, device and conversation all
     * match; open then reads the remaining saved values.
     */
    fun restoreIfOwned(value: LocalSearchScope, anchor: TimelineAnchor?): Boolean {
        if (!saved.contains("search.query") ||
            saved.get<String>("search.database") != value.databasePath ||
            saved.get<String>("search.device") != value.deviceId ||
            saved.get<String>("search.conversation") != value.conversationId
        ) return false
        open(value, anchor)
        return true
    }

    fun open(value: LocalSearchScope, anchor: TimelineAnchor?, restoredQuery: String = "") {
        // Reopening the scope that is already active does nothing, so the running search survives.
        if (scope == value && mutable.value.active) return
        cancelJobs()
        scope = value
        pausedForBackground = false
        // The saved state belongs to this scope only when all three scope keys match. In that case
        // the saved anchor takes precedence over the anchor passed in.
        val restored = saved.get<String>("search.database") == value.databasePath &&
            saved.get<String>("search.device") == value.deviceId &&
            saved.get<String>("search.conversation") == value.conversationId
        val restoredAnchor = if (restored && saved.contains("search.anchor.offset"))
            TimelineAnchor(
                saved.get<String>("search.anchor.id"),
                saved.get<Int>("search.anchor.offset") ?: 0,
                saved.get<Boolean>("search.anchor.tail") ?: false,
                saved.get<Long>("search.anchor.sequence")
            ) else anchor
        val query = if (restored) saved.get<String>("search.query") ?: restoredQuery else restoredQuery
        val dateRange = if (restored) restoredDateRange() else null
        val filters = if (restored) restoredFilters() else LocalSearchFilters()
        val restoredEventId = if (restored) saved.get<String>("search.selected") else null
        mutable.value = ConversationSearchState(
            active = true,
            query = query,
            dateRange = dateRange,
            filters = filters,
            selectedId = restoredEventId,
            preSearchAnchor = restoredAnchor
        )
        // The scope and anchor are written before start, so a restore that happens mid-search
        // finds them.
        saved.set("search.database", value.databasePath)
        saved.set("search.device", value.deviceId)
        saved.set("search.conversation", value.conversationId)
        saved.set("search.anchor.id", restoredAnchor?.id)
        saved.set("search.anchor.offset", restoredAnchor?.offset ?: 0)
        saved.set("search.anchor.tail", restoredAnchor?.tail ?: false)
        saved.set("search.anchor.sequence", restoredAnchor?.sequence)
        // A saved first day that restoredDateRange could not rebuild is shown as INVALID_ARGUMENT
        // rather than silently searching without the range. No search is started in that case.
        if (restored && saved.get<String>("search.date.first") != null && mutable.value.dateRange == null) {
            mutable.value = mutable.value.copy(
                phase = ConversationSearchPhase.ERROR,
                error = LocalSearchError.INVALID_ARGUMENT
            )
            return
        }
        // start clears the selection both in state and in saved state, so the restored selection
        // is written back afterwards.
        start(query)
        saved.set("search.selected", restoredEventId)
        mutable.value = mutable.value.copy(selectedId = restoredEventId)
    }

    fun setQuery(value: String) {
        if (!mutable.value.active || value == mutable.value.query) return
        start(value)
    }

    fun setDateRange(value: LocalSearchDateRange?) {
        if (!mutable.value.active || mutable.value.dateRange == value) return
        mutable.value = mutable.value.copy(dateRange = value)
        start(mutable.value.query)
    }

    fun setAttachmentKind(value: LocalSearchAttachmentKind) {
        if (!mutable.value.active || mutable.value.filters.kind == value) return
        mutable.value = mutable.value.copy(filters = mutable.value.filters.copy(kind = value))
        start(mutable.value.query)
    }

    fun setSenderDevice(value: String?) {
        if (!mutable.value.active || mutable.value.filters.senderDeviceId == value) return
        // If constructing the copied filters throws for this value, the change is ignored and no
        // search starts.
        val updated = runCatching { mutable.value.filters.copy(senderDeviceId = value) }.getOrNull()
            ?: return
        mutable.value = mutable.value.copy(filters = updated)
        start(mutable.value.query)
    }

    /**
     * An unknown saved kind name makes valueOf throw, and the whole result then falls back to
     * default filters, discarding the saved sender as well.
     */
    private fun restoredFilters(): LocalSearchFilters = runCatching {
        LocalSearchFilters(
            kind = saved.get<String>("search.filter.kind")
                ?.let(LocalSearchAttachmentKind::valueOf)
                ?: LocalSearchAttachmentKind.ALL,
            senderDeviceId = saved.get<String>("search.filter.sender")
        )
    }.getOrDefault(LocalSearchFilters())

    /**
     * runCatching is inline, so each `return null` exits this function directly. Any missing key,
     * or a date or zone that fails to parse, yields null.
     */
    private fun restoredDateRange(): LocalSearchDateRange? = runCatching {
        LocalSearchDateRange(
            firstDay = LocalDate.parse(saved.get<String>("search.date.first") ?: return null),
            lastDay = LocalDate.parse(saved.get<String>("search.date.last") ?: return null),
            zone = ZoneId.of(saved.get<String>("search.date.zone") ?: return null)
        )
    }.getOrNull()

    fun retry() {
        if (!mutable.value.active) return
        start(mutable.value.query)
    }

    fun loadMore() {
        // Only signals when the last page reported more results and the search coroutine is still
        // alive to receive the signal.
        if (!mutable.value.hasMore || searchJob?.isActive != true) return
        more.trySend(Unit)
    }

    private fun start(query: String) {
        pausedForBackground = false
        cancelJobs()
        val owner = scope ?: return
        // Read after cancelJobs has advanced the generation, so this request owns the new value.
        val requestGeneration = generation
        saved.set("search.query", query)
        val dateRange = mutable.value.dateRange
        val filters = mutable.value.filters
        saved.set("search.filter.kind", filters.kind.name)
        saved.set("search.filter.sender", filters.senderDeviceId)
        saved.set("search.date.first", dateRange?.firstDay?.toString())
        saved.set("search.date.last", dateRange?.lastDay?.toString())
        saved.set("search.date.zone", dateRange?.zone?.id)
        saved.set("search.selected", null)
        val preSearchAnchor = mutable.value.preSearchAnchor
        // A blank query with no date range and no active filter is left IDLE, and no coroutine is
        // launched.
        val emptyQuery = query.isBlank()
        mutable.value = ConversationSearchState(
            active = true,
            query = query,
            dateRange = dateRange,
            filters = filters,
            phase = if (emptyQuery && dateRange == null && !filters.active) ConversationSearchPhase.IDLE
                else ConversationSearchPhase.PREPARING,
            preSearchAnchor = preSearchAnchor
        )
        if (emptyQuery && dateRange == null && !filters.active) return

        // The coroutine keeps the channel as it is now; a later cancelJobs swaps in a new channel
        // that this coroutine never reads.
        val loadRequests = more
        searchJob = viewModelScope.launch {
            var handle: String? = null
            var complete = false
            try {
                // Each keystroke calls start, which cancels the previous job while it is still in
                // this delay, so only the last of a burst of rapid changes reaches the repository.
                delay(180)
                // Active filters take precedence over the date range when choosing which begin
                // call to make.
                val begun = native {
                    val normalizedQuery = query.trim()
                    val result = when {
                        filters.active ->
                            repository.beginFiltered(owner, normalizedQuery, dateRange, filters)
                        dateRange == null -> repository.begin(owner, normalizedQuery)
                        else -> repository.beginInRange(owner, normalizedQuery, dateRange)
                    }
                    handle = result.handle
                    // The handle is recorded before the generation check. If cancelJobs ran during
                    // the begin call and missed this entry, the coroutine claims the entry and
                    // cancels it itself.
                    handles[requestGeneration] = Pair(owner, result.handle)
                    if (generation != requestGeneration) {
                        handles.remove(requestGeneration)?.let { cancelNative(it.first, it.second) }
                    }
                    result
                }
                var cursor = begun.cursor
                val expectedRevision = begun.revision
                var preparing = begun.preparing
                while (current(owner, requestGeneration)) {
                    // While the native side reports that it is still preparing, each poll waits
                    // 100 ms.
                    if (preparing) delay(100)
                    mutable.value = mutable.value.copy(
                        phase = if (preparing) ConversationSearchPhase.PREPARING
                            else ConversationSearchPhase.SCANNING
                    )
                    val page = native {
                        repository.next(owner, begun.handle, cursor, 50)
                    }
                    if (!current(owner, requestGeneration)) break
                    // A page from another handle or another revision ends the search through the
                    // catch block. STALE_REVISION resets the state in fail.
                    if (page.handle != begun.handle) {
                        throw LocalSearchException(LocalSearchError.INVALID_CURSOR)
                    }
                    if (page.revision != expectedRevision) {
                        throw LocalSearchException(LocalSearchError.STALE_REVISION)
                    }
                    preparing = page.preparing

                    val previous = mutable.value
                    // Keeps only the newest 500 hits while totalFound keeps counting; at 520 total
                    // the first 20 are dropped and evicted turns true.
                    val merged = (previous.hits + page.hits).takeLast(MAX_VISIBLE_HITS)
                    val total = previous.totalFound + page.hits.size
                    mutable.value = previous.copy(
                        phase = when {
                            page.preparing -> ConversationSearchPhase.PREPARING
                            page.scanComplete && total == 0L -> ConversationSearchPhase.EMPTY
                            page.hits.isEmpty() && !page.scanComplete -> ConversationSearchPhase.SCANNING
                            else -> ConversationSearchPhase.RESULTS
                        },
                        hits = merged,
                        totalFound = total,
                        scannedCount = page.scannedCount,
                        unavailableCount = page.unavailableCount,
                        revision = page.revision,
                        hasMore = page.nextCursor != null && !page.scanComplete,
                        evicted = total > MAX_VISIBLE_HITS
                    )
                    // A finished scan keeps its handle in the handles map, because loadWindow
                    // looks it up there.
                    if (page.scanComplete) {
                        complete = true
                        break
                    }
                    cursor = page.nextCursor ?: throw LocalSearchException(LocalSearchError.INVALID_CURSOR)
                    // After a page with hits, the loop suspends until loadMore. Pages with no hits
                    // continue after 16 ms, so the scan advances without user input until it finds
                    // something.
                    if (page.hits.isNotEmpty()) {
                        loadRequests.receive()
                    } else {
                        delay(16)
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // A superseded request fails silently; only the current one may change the state.
                if (current(owner, requestGeneration)) fail(exception.code(), searchFailed = true)
            } finally {
                // The native handle is released unless the search finished and is still current.
                // NonCancellable lets the cleanup run inside a coroutine that is already
                // cancelled.
                if (!complete || !current(owner, requestGeneration)) {
                    // Only the remover cancels: cancelJobs may have removed and cancelled it.
                    if (handles.remove(requestGeneration) != null) handle?.let { value ->
                        withContext(NonCancellable + Dispatchers.IO) {
                            cancelNative(owner, value)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only hits that are still in the visible list can be opened.
     */
    fun openHit(hit: LocalSearchHit) {
        val current = mutable.value
        if (!current.active || current.hits.isEmpty() || current.hits.none { it.eventId == hit.eventId }) return
        loadWindow(hit.eventId)
    }

    fun openWindowEdge(eventId: String) {
        val current = lastWindow ?: return
        // Accepts only an id found among the messages of the last loaded window.
        if ((0 until current.messages.length()).none { current.messages.optJSONObject(it)?.optString("id") == eventId }) return
        loadWindow(eventId)
    }

    fun openQuotedTarget(eventId: String) {
        val current = lastWindow ?: return
        // Accepts only an id that some message in the last window references as its reply target.
        if ((0 until current.messages.length()).none {
                current.messages.optJSONObject(it)?.optString("reply_target_id") == eventId
            }) return
        loadWindow(eventId)
    }

    /**
     * Needs a revision from at least one page, plus the handle stored for the current generation.
     * If that handle is missing, the window is reported as INVALID_CURSOR.
     */
    private fun loadWindow(eventId: String) {
        val owner = scope ?: return
        val current = mutable.value
        val revision = current.revision ?: return
        if (!current.active) return
        val handle = handles[generation]
            ?.takeIf { it.first == owner }
            ?.second ?: run {
            mutable.value = current.copy(loadingWindow = false, error = LocalSearchError.INVALID_CURSOR)
            return
        }
        // Cancelling the previous job and advancing the token means an older window request can
        // never overwrite this one.
        windowJob?.cancel()
        windowToken += 1
        val token = windowToken
        val requestGeneration = generation
        mutable.value = current.copy(loadingWindow = true, error = null)
        windowJob = viewModelScope.launch {
            try {
                val value = native { repository.window(owner, eventId, revision, handle) }
                // Results for a superseded search or window are discarded without touching the
                // state.
                if (!current(owner, requestGeneration) || token != windowToken) return@launch
                // A window for a different target or revision is treated as stale, which resets
                // the search in fail.
                if (value.targetId != eventId || value.revision != revision) {
                    throw LocalSearchException(LocalSearchError.STALE_REVISION)
                }
                lastWindow = value
                saved.set("search.selected", eventId)
                mutable.value = mutable.value.copy(
                    loadingWindow = false,
                    window = SearchWindowDelivery(token, value),
                    selectedId = eventId,
                    error = null
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (current(owner, requestGeneration) && token == windowToken) {
                    fail(exception.code(), searchFailed = false)
                }
            }
        }
    }

    /**
     * STALE_REVISION and RESULT_UNAVAILABLE discard the hits and the selection and keep only the
     * query, filters, range and anchor. Other errors keep the hits; a failed window also keeps the
     * current phase and hasMore.
     */
    private fun fail(error: LocalSearchError, searchFailed: Boolean) {
        if (error == LocalSearchError.STALE_REVISION || error == LocalSearchError.RESULT_UNAVAILABLE) {
            cancelJobs()
            saved.set("search.selected", null)
            mutable.value = ConversationSearchState(
                active = true,
                query = mutable.value.query,
                dateRange = mutable.value.dateRange,
                filters = mutable.value.filters,
                phase = ConversationSearchPhase.ERROR,
                error = error,
                preSearchAnchor = mutable.value.preSearchAnchor
            )
        } else {
            mutable.value = mutable.value.copy(
                phase = if (searchFailed) ConversationSearchPhase.ERROR else mutable.value.phase,
                hasMore = if (searchFailed) false else mutable.value.hasMore,
                loadingWindow = false,
                error = error
            )
        }
    }

    /**
     * Clears the delivery only if it is still the one identified by this token, so a newer window
     * is not dropped.
     */
    fun consumeWindow(token: Long) {
        if (mutable.value.window?.token == token) mutable.value = mutable.value.copy(window = null)
    }

    fun backToResults() {
        lastWindow = null
        windowJob?.cancel()
        windowToken += 1
        saved.set("search.selected", null)
        mutable.value = mutable.value.copy(loadingWindow = false, window = null, selectedId = null)
    }

    /**
     * Returns the anchor that was captured when the search opened and deletes every saved
     * "search." key.
     */
    fun close(): TimelineAnchor? {
        val anchor = mutable.value.preSearchAnchor
        cancelJobs()
        scope = null
        pausedForBackground = false
        mutable.value = ConversationSearchState()
        // The keys are copied into a list by filter before any of them are removed.
        for (key in saved.keys().filter { it.startsWith("search.") }) saved.remove<Any>(key)
        return anchor
    }

    /**
     * remove(key, value) acts as a claim: whichever caller removes an entry, this method or a
     * coroutine's finally block, is the one that cancels its native handle, so each handle is
     * cancelled at most once.
     */
    private fun cancelJobs() {
        lastWindow = null
        generation += 1
        for ((requestGeneration, owned) in handles.entries.toList()) {
            if (!handles.remove(requestGeneration, owned)) continue
            viewModelScope.launch(NonCancellable + Dispatchers.IO) {
                cancelNative(owned.first, owned.second)
            }
        }
        windowToken += 1
        searchJob?.cancel()
        windowJob?.cancel()
        // Closing the old channel means it receives nothing further; the old coroutine has already
        // been cancelled just above.
        more.close()
        more = Channel(Channel.CONFLATED)
    }

    private fun current(owner: LocalSearchScope, requestGeneration: Long): Boolean =
        mutable.value.active && scope == owner && generation == requestGeneration

    /**
     * Runs the block on IO while holding one of the shared permits. The active check after
     * acquiring the permit prevents a request cancelled during the wait from starting native work.
     * The block does not suspend, so cancellation is only noticed after it returns.
     */
    private suspend fun <T> native(block: () -> T): T = withContext(Dispatchers.IO) {
        permits.acquire()
        try {
            currentCoroutineContext().ensureActive()
            block()
        } finally {
            permits.release()
        }
    }

    /**
     * LocalSearchException from cancel is swallowed, so cleanup never surfaces an error.
     */
    private fun cancelNative(owner: LocalSearchScope, handle: String) {
        try {
            repository.cancel(owner, handle)
        } catch (_: LocalSearchException) {
        }
    }

    /**
     * Any exception other than LocalSearchException is reported as STORAGE_ERROR.
     */
    private fun Exception.code(): LocalSearchError =
        (this as? LocalSearchException)?.code ?: LocalSearchError.STORAGE_ERROR

    /**
     * Cancelling here releases every native handle still recorded in the handles map.
     */
    override fun onCleared() {
        cancelJobs()
        super.onCleared()
    }

    /**
     * The semaphore lives in the companion, so its limit of two is shared by every instance of
     * this model in the process.
     */
    private companion object {
        // Caps how many native repository calls run at the same time.
        val permits = Semaphore(2)
        const val MAX_VISIBLE_HITS = 500
    }
}
