/*
 * Checks the rules the organization state rests on. These are the owner's undo and commit, staging
 * and sync across two databases of one account, the server clock that mutes depend on, and the
 * document's JSON form. Owners launch their work on an unconfined scope under one shared parent
 * job. run() waits for that work before reading the owner's state, so each call returns the
 * settled outcome. Failures are compared by their code strings.
 */
package com.belmeza.messenger

import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.organization.NativeOrganizationRepository
import com.belmeza.messenger.organization.OrganizationChat
import com.belmeza.messenger.organization.OrganizationDocument
import com.belmeza.messenger.organization.OrganizationFailure
import com.belmeza.messenger.organization.OrganizationFolder
import com.belmeza.messenger.organization.OrganizationMutePolicy
import com.belmeza.messenger.organization.OrganizationOwner
import com.belmeza.messenger.organization.OrganizationScope
import com.belmeza.messenger.organization.OrganizationServerClock
import com.belmeza.messenger.organization.OrganizationTimeSample
import com.belmeza.messenger.organization.OrganizationUiState
import com.belmeza.messenger.organization.decodeDocument
import com.belmeza.messenger.organization.encodeDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the organization jobs rest on: the owner's undo and commit, mutes and the server clock, the document's JSON, stale revisions. */
@RunWith(AppHostRunner::class)
class OrganizationRulesTest {
    /**
     * One repository for every owner and every direct call in this class.
     */
    private val repository = NativeOrganizationRepository()
    /**
     * Each owner's scope carries this job, so run() can find the work the owners launch.
     */
    private val parent = Job()

    private fun scopeOf(peer: Peer) = OrganizationScope(
        peer.path,
        JSONObject(NativeBridge.resolveOrganizationAccount(peer.path, peer.device)).getJSONObject("state").getString("userId"),
        peer.device,
    )

    /** Runs one owner action to its end. */
    private fun OrganizationOwner.run(action: OrganizationOwner.() -> Unit): OrganizationUiState = runBlocking {
        action()
        // Waits up to 10 s for the children of each job under parent. A timeout throws and fails
        // the test.
        withTimeout(10_000) { parent.children.forEach { owned -> owned.children.forEach { it.join() } } }
        state.value
    }

    private fun owner(peer: Peer, token: String? = peer.token) =
        OrganizationOwner(scopeOf(peer), repository, CoroutineScope(Dispatchers.Unconfined + parent)) { token }

    @Test
    fun archiveUndoHoldsOnlyWhileTheArchiveIsTheLatestChange() {
        val ann = Peer("Ann")
        val owner = owner(ann)
        owner.run { loadAndSync() }
        val archived = owner.run { archive("c1", true) }
        assertTrue(archived.data!!.document.archived("c1"))
        assertTrue(owner.canUndoArchive())
        val undone = owner.run { undoArchive() }
        assertFalse(undone.data!!.document.archived("c1"))
        // The archive made revision 1 and the undo made revision 2.
        assertEquals(2L, undone.data!!.revision)
        assertFalse(owner.canUndoArchive())

        owner.run { archive("c1", true) }
        runBlocking {
            val scope = scopeOf(ann)
            val current = repository.load(scope)
            // A change staged and synced directly through the repository moves past the archive.
            repository.stage(scope, "other", current.revision, current.document.withMute("c2", null))
            repository.sync(scope, ann.token)
        }
        assertEquals("REVISION_CONFLICT", owner.run { undoArchive() }.error)
        // The failed undo used up the undo, so a second one finds nothing.
        assertEquals("RESULT_UNAVAILABLE", owner.run { undoArchive() }.error)
    }

    @Test
    fun commitRefusesAStaleRevisionAndMutesNeedTheServersTime() {
        val ann = Peer("Ann")
        val owner = owner(ann)
        val loaded = owner.run { loadAndSync() }.data!!
        val folder = loaded.document.putFolder(OrganizationFolder("f", "Work"))
        assertEquals(1L, owner.run { commit(folder) }.data!!.revision)
        // Committing again on the revision loaded before the first commit is refused.
        assertEquals("REVISION_CONFLICT", owner.run { commit(folder, loaded.revision) }.error)
        assertEquals("AUTH_REQUIRED", owner(ann, null).run { sync() }.error)
        // Without a recorded server time (no context to keep it) a timed mute can't end.
        assertEquals("TIME_UNAVAILABLE", owner.run { mute("c1", 3_600_000) }.error)
        // 172_800_001 ms is 48 hours and 1 ms. It fails as STORAGE_ERROR, not TIME_UNAVAILABLE.
        assertEquals("STORAGE_ERROR", owner.run { mute("c1", 172_800_001) }.error)
        // Clearing a mute needs no server time.
        assertNull(owner.run { mute("c1", null) }.data!!.document.chats.single().muteUntilMs)
    }

    @Test
    fun aStageOnAStaleRevisionIsRefusedAndASyncedOneRejectedUntilDiscarded() = runBlocking {
        val ann = Peer("Ann")
        val phone = scopeOf(ann)
        // The same account on a second database path acts as a second device.
        val tablet = phone.copy(databasePath = ann.path + "-tablet")
        repository.sync(tablet, ann.token)
        val base = repository.sync(phone, ann.token)
        // A stage must name the revision it builds on, so one ahead of the synced revision is
        // refused.
        val error = runCatching { repository.stage(phone, "a", base.revision + 1, base.document) }.exceptionOrNull()
        assertEquals("REVISION_CONFLICT", (error as OrganizationFailure).code)
        repository.stage(phone, "a", base.revision, base.document.withArchive(setOf("c1"), true))
        repository.sync(phone, ann.token)

        // The tablet is still at base, while the phone's sync has moved past it.
        val stale = repository.stage(tablet, "b", base.revision, base.document.withMute("c1", 5L))
        assertEquals("PENDING_CHANGES", runCatching { repository.stage(tablet, "c", base.revision, base.document) }.exceptionOrNull()?.message)
        // Staging the same id with the same content returns the same result.
        assertEquals(stale, repository.stage(tablet, "b", base.revision, base.document.withMute("c1", 5L)))
        val rejected = repository.sync(tablet, ann.token)
        assertTrue(rejected.rejected)
        // The rejected change stays visible locally until it is discarded.
        assertEquals(5L, rejected.visible.chats.single().muteUntilMs)
        // Discarding needs the pending operation's id.
        assertEquals("OPERATION_CONFLICT", runCatching { repository.discardRejected(tablet, "x") }.exceptionOrNull()?.message)
        val discarded = repository.discardRejected(tablet, "b")
        assertNull(discarded.pendingId)
        // After the discard, the tablet shows the synced state: c1 archived, with no mute.
        assertEquals(listOf(OrganizationChat("c1", true, null)), discarded.visible.chats)
    }

    @Test
    fun mutesFollowTheServersClock() {
        var elapsed = 1_000L
        val clock = OrganizationServerClock { elapsed }
        // With no server time known, a timed mute's status is unknown (null), while no mute is
        // plainly false.
        assertNull(clock.muted(5_000))
        assertEquals(false, clock.muted(null))
        clock.update(4_000)
        elapsed = 1_500
        // Server now = 4000 + (1500 − 1000) = 4500. A mute until 4501 still holds, and one until
        // 4500 has ended.
        assertEquals(true, clock.muted(4_501))
        assertEquals(false, clock.muted(4_500))
        elapsed = 900
        // An elapsed reading below the update's 1000 yields no time.
        assertNull(clock.nowOrNull())

        // 1000 + (500 − 200) = 1300 when the third values match. A different third value gives
        // null, and so does −1 even when matching.
        assertEquals(1_300L, OrganizationTimeSample(1_000, 200, 3).now(500, 3))
        assertNull(OrganizationTimeSample(1_000, 200, 3).now(500, 4))
        assertNull(OrganizationTimeSample(1_000, 200, -1).now(500, -1))
        val policy = OrganizationMutePolicy(mapOf("a" to 10L), serverNowMs = null)
        // With the server time unknown, a listed mute still suppresses; an unlisted chat doesn't.
        assertTrue(policy.suppress("a"))
        assertFalse(policy.suppress("b"))
        // At server time 10, a mute until 10 has ended.
        assertFalse(policy.copy(serverNowMs = 10L).suppress("a"))
    }

    @Test
    fun theDocumentRoundTripsAsSchemaVersionOneOnly() {
        val document = OrganizationDocument(
            listOf(OrganizationChat("c1", true, null), OrganizationChat("c2", false, 42L)),
            listOf(OrganizationFolder("f", "Work \uD83D\uDE00", setOf("c1"), setOf("c2"), unreadOnly = true, includeArchived = true)),
        )
        val json = encodeDocument(document)
        // Decodes a copy parsed from the text, so the put below doesn't change what was compared.
        assertEquals(document, decodeDocument(JSONObject(json.toString())))
        // A schemaVersion of 2 is refused.
        assertThrows(IllegalArgumentException::class.java) { decodeDocument(json.put("schemaVersion", 2)) }
    }
}
