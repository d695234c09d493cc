/*
 * Tests of the durable send queue against a real SecureStore and database path. Jobs are enqueued
 * as text, voice or attachment. They are kept as a JSON array under one store key, with payload
 * files in a pending-sends folder, and read back through mergePending, pendingCount, drain and
 * retry. Tests edit that JSON directly to force an attempt count. They set the store's device_id
 * to decide which device owns a job. The last test races the copying of a payload against orphan
 * reaping, using a named pipe as a slow source.
 */
package com.belmeza.messenger

import android.app.Application
import com.belmeza.messenger.data.SessionCredentials
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppHostRunner::class)
class DurableSendQueueTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = SecureStore(app)
    /**
     * The credentials drain uses; the key is fresh random hex on each run.
     */
    private val credentials = SessionCredentials("access", "dev-a", SecureStore.randomKeyHex(), "Ann")
    private val db = File(app.filesDir, "client.sqlite3").absolutePath

    /**
     * Lists the "id" field of each row, in order.
     */
    private fun ids(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getString("id") }

    @Test
    fun queuedTextOutlivesTheQueueAndClearsTheDraftInTheSameWrite() {
        // A draft for c1 is stored first, so the enqueue must remove it in the same write.
        store.put("chat_draft_v1_c1", """{"text":"hello"}""", commit = true)
        val plain = DurableSendQueue(app).enqueueTextAndClearDraft("c1", "hello", null, null)
        assertNull(store.getStrict("chat_draft_v1_c1"))
        // An owner-bound draft key keeps an empty envelope, and the job belongs to that device.
        val owned = DurableSendQueue(app).enqueueTextAndClearDraft("c1", "hi", "m1", "quoted", null, "draft-key", "dev-a")
        // With a draft key the envelope stays, with its text emptied rather than deleted.
        assertEquals("""{"text":""}""", store.getStrict("draft-key"))

        // Only the job without an owner is listed; the owned one stays hidden while the store has
        // no device id matching dev-a.
        val rows = DurableSendQueue(app).mergePending("c1", null)
        assertEquals(listOf("local:$plain"), ids(rows))
        rows.getJSONObject(0).let {
            assertEquals("hello", it.getString("body"))
            assertEquals("text", it.getString("content_kind"))
            assertTrue(it.getBoolean("own") && it.getBoolean("pending") && !it.getBoolean("failed"))
        }
        // Setting device_id to the owner makes the reply job appear, as the second row.
        store.put("device_id", "dev-a", commit = true)
        val reply = DurableSendQueue(app).mergePending("c1", null).getJSONObject(1)
        assertEquals("local:$owned", reply.getString("id"))
        assertEquals("reply", reply.getString("content_kind"))
        assertEquals("m1", reply.getString("reply_target_id"))
        assertEquals("quoted", reply.getString("reply_preview"))
    }

    @Test
    fun failedSendBacksOffFailsAfterTenAttemptsAndRetryRearmsIt() {
        val queue = DurableSendQueue(app)
        val id = queue.enqueueVoice("c1", ByteArray(16), 1_000)
        // A lost payload makes the transfer throw before it reaches the core.
        File(app.filesDir, "pending-sends").listFiles()!!.forEach(File::delete)
        // The report changes only when an attempt is made, so the second drain right after returns
        // all zeros while the job waits for its backoff.
        assertEquals(DurableSendReport(0, 1), queue.drain(db, credentials))
        // The failed job waits for its backoff, still counted as pending.
        assertEquals(DurableSendReport(0, 0), queue.drain(db, credentials))
        assertEquals(1, queue.pendingCount())
        // A job in backoff is not yet shown as failed.
        assertFalse(queue.mergePending("c1", null).getJSONObject(0).getBoolean("failed"))

        val jobs = JSONArray(store.getStrict("durable_send_queue_v1"))
        // Ten attempts with a due time of zero make the job due now but out of attempts: it is
        // then shown as failed, leaves the pending count, and drain skips it.
        jobs.getJSONObject(0).put("attempt_count", 10).put("next_attempt_at_ms", 0L)
        store.put("durable_send_queue_v1", jobs.toString(), commit = true)
        assertTrue(queue.mergePending("c1", null).getJSONObject(0).getBoolean("failed"))
        assertEquals(0, queue.pendingCount())
        assertEquals(DurableSendReport(0, 0), queue.drain(db, credentials))

        // Retry refuses an unknown id.
        assertFalse(queue.retry("local:unknown"))
        // A known id is re-armed: it is pending again and no longer failed.
        assertTrue(queue.retry("local:$id"))
        assertFalse(queue.mergePending("c1", null).getJSONObject(0).getBoolean("failed"))
        assertEquals(1, queue.pendingCount())
        // The next drain tries it again and fails again, as the payload is still gone.
        assertEquals(DurableSendReport(0, 1), queue.drain(db, credentials))
    }

    @Test
    fun retryAndDrainLeaveAnotherDevicesJobAlone() {
        val queue = DurableSendQueue(app)
        val id = queue.enqueueTextAndClearDraft("c1", "hi", null, null, null, "draft-key", "dev-b")
        store.put("device_id", "dev-a", commit = true)
        // The job belongs to dev-b while this store's device is dev-a, so retry refuses it, it is
        // not counted, drain leaves it, and merge omits it.
        assertFalse(queue.retry(id))
        assertEquals(0, queue.pendingCount())
        assertEquals(DurableSendReport(0, 0), queue.drain(db, credentials))
        assertEquals(0, queue.mergePending("c1", null).length())
    }

    @Test
    fun mergeAppendsUnreconciledPendingRowsOfTheConversationAfterTheServersMessages() {
        val queue = DurableSendQueue(app)
        val first = queue.enqueueText("c1", "one", null, null)
        queue.enqueueText("c2", "elsewhere", null, null)
        val second = queue.enqueueText("c1", "two", null, null)
        val third = queue.enqueueText("c1", "three", null, null)
        // The server already has the first job (by its local id) and the second (by its plain id).
        val server = JSONArray()
            .put(JSONObject().put("id", "s1"))
            .put(JSONObject().put("id", "local:$first"))
            .put(JSONObject().put("id", second))
        // Server rows keep their order and come first. The first and second jobs are dropped
        // because the server holds them under one id form or the other. The third is appended
        // under its local id, and c2's job is left out.
        assertEquals(listOf("s1", "local:$first", second, "local:$third"), ids(queue.mergePending("c1", server)))
    }

    @Test
    fun reapingOrphansSparesAPayloadWhoseJobIsStillBeingQueued() {
        val queue = DurableSendQueue(app)
        // A source that arrives slowly, as a large file read from another app does.
        val source = File(app.cacheDir, "slow-source").apply { delete() }
        // Needs an mkfifo command on the host; the check fails the test otherwise.
        check(ProcessBuilder("mkfifo", source.path).start().waitFor() == 0)
        var id: String? = null
        // Enqueue runs on its own thread because reading the pipe blocks until the feed below
        // closes it.
        val enqueue = Thread { id = queue.enqueueAttachment("c1", source, "a.bin", "application/octet-stream", 3, null, null) }.apply { start() }
        val feed = source.outputStream()
        feed.write(byteArrayOf(1, 2))
        // A two-byte payload file shows the copy is under way, before the job itself has been
        // stored.
        ComposeFinder.waitFor("the payload being written") { File(app.filesDir, "pending-sends").listFiles()!!.any { it.length() == 2L } }
        // Reaping starts while the payload is half written; the sleep gives it time to run in that
        // state.
        val reap = Thread { queue.reapOrphans() }.apply { start() }
        Thread.sleep(200)
        // Writing the last byte and closing the pipe ends the read, so enqueue can finish.
        feed.write(3)
        feed.close()
        enqueue.join()
        reap.join()
        val path = JSONArray(store.getStrict("durable_send_queue_v1")).getJSONObject(0).getString("payload_path")
        // The stored job's payload is named after the job id and holds all three bytes, so the
        // reaper left it alone.
        assertEquals(id, File(path).name.removeSuffix(".payload"))
        assertEquals(3L, File(path).length())
    }
}
