/*
 * Drives attachment sending and receiving through the running app. The test signs in, and Ann's
 * Peer works on the same server file through NativeBridge; start() launches the activity, and
 * ViewFinder and ComposeFinder click and wait on what the UI shows. Outgoing attachments are
 * checked from Ann's side: received downloads the file of her last message. Incoming ones are
 * checked by tapping them in the chat and looking for the player, the refusal toast or the viewer
 * intent. Each test signs in and makes its own chat.
 */
package com.belmeza.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.Accounts.start
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.attachment.PendingAttachmentStore
import com.belmeza.messenger.attachment.StagedAttachment
import com.belmeza.messenger.ui.settings.cache.ManagedMediaCache
import android.widget.SeekBar
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Issue 17's jobs from the app's start, with Ann's device as the peer on the same server file. */
@RunWith(AppHostRunner::class)
class AttachmentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)


    /** Ann's copy of the last message and its bytes as she downloads them. */
    private fun received(ann: Peer, chat: String): Pair<JSONObject, ByteArray> {
        val message = ann.messages(chat).last()
        // Every call downloads into the same cache file, so each result overwrites the one before.
        val file = File(app.cacheDir, "ann-download")
        val result = JSONObject(NativeBridge.downloadAttachmentToFile(ann.path, ann.token, ann.device, "00", chat, message.getString("id"), file.path))
        // A failed download fails the test with the bridge's whole JSON reply as its message.
        assertTrue(result.toString(), result.getBoolean("ok"))
        return message to file.readBytes()
    }

    @Test
    fun aStagedAttachmentLeftByACrashIsOfferedOnTheNextStart() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        ann.send(chat, "hello")
        val store = PendingAttachmentStore(app)
        // The store's directory is created here, since the app has not run yet; the 7 passed below
        // is the byte length of minutes.
        val file = File(store.directory.apply { mkdirs() }, "attachment-upload-1.bin").apply { writeText("minutes") }
        // Saving a record and its file before start() leaves the state a crash between staging and
        // upload would: something staged with no send in progress.
        store.save(me, StagedAttachment(UUID.randomUUID().toString(), chat, "notes.txt", "text/plain", file, 7))
        // The app has to find the record on its own start and offer to send it.
        start()
        ViewFinder.waitFor(text(R.string.attachment_recover_title))
        click(text(R.string.send))
        ComposeFinder.waitForToast(text(R.string.attachment_sent))
        val (message, downloaded) = received(ann, chat)
        assertEquals("notes.txt", message.getString("attachment_name"))
        assertEquals("minutes", String(downloaded))
        // Once sent, both the saved record and its staged file are gone.
        assertEquals(null, store.load(me))
        assertTrue(!file.exists())
    }

    @Test
    fun aPhotoPickedFromTheAttachSheetIsSentToThePeer() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        ann.send(chat, "hello")
        val activity = start()
        click("Ann")
        ViewFinder.clickDescribed(text(R.string.attach_file))
        // The sheet opens at its photo or video section.
        click(text(R.string.attachment_sheet_choose))
        // The system picker is the test's: it answers with a content:// document.
        ComposeFinder.waitFor("the picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Taking the recorded request removes it, so the result below answers this exact picker
        // launch.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(listOf("image/*", "video/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // A 600 by 400 PNG at quality 100 serves as the picked photo.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(TestDocuments.uri("beach.png", "image/png", photo)))
        ComposeFinder.waitForToast(text(R.string.attachment_sent))
        val (message, downloaded) = received(ann, chat)
        assertEquals("beach.png", message.getString("attachment_name"))
        assertEquals("image/png", message.getString("attachment_mime"))
        // The full image arrives byte for byte, while its thumbnail has a type of its own.
        assertTrue(downloaded.contentEquals(photo))
        // Images go with a JPEG thumbnail.
        assertEquals("image/jpeg", message.getString("attachment_thumbnail_mime"))
    }

    @Test
    fun receivedAttachmentsDownloadOnTapAndOpen() {
        val me = signIn()
        val ann = Peer("Ann")
        val chat = ann.direct(me)
        // A RIFF WAVE header followed by 40 zero bytes is enough to pass the signature check the
        // download runs.
        val wav = "RIFF____WAVEfmt ".toByteArray() + ByteArray(40)
        ann.sendFile(chat, "a-very-long-recording-name-from-the-meeting.wav", "audio/wav", wav)
        // Declared image/png but plain text, so its download must fail the signature check.
        ann.sendFile(chat, "fake.png", "image/png", "not a picture".toByteArray())
        ann.sendFile(chat, "notes.txt", "text/plain", "minutes".toByteArray())
        val activity = start()
        click("Ann")
        // Robolectric's media player needs media info for a source; a 2,000 ms duration with no
        // preparation delay lets the downloaded WAV open in the player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        // A file's name stays on one line, with its size and type line shown below it.
        ViewFinder.waitFor("notes.txt")
        // The size line reads 7 B, the length of minutes, followed by the type.
        val size = ViewFinder.find("7 B · text/plain")
        assertEquals(1, ViewFinder.find("notes.txt")!!.layout.lineCount)
        assertTrue(size != null && size.height > 0 && size.layout.lineCount == 1)
        // The name is middle-truncated keeping its extension; size and type follow.
        click("a-very-long-re…m-the-meeting.wav")
        ComposeFinder.waitFor("the player's seek bar") { ViewFinder.views().any { it is SeekBar && it.isShown } }
        // The downloaded bytes are kept in the managed media cache.
        assertTrue(ManagedMediaCache(app.cacheDir).directory.listFiles()!!.any { it.readBytes().contentEquals(wav) })
        // Bytes that don't match the declared type are refused.
        click("fake.png")
        ComposeFinder.waitForToast(text(R.string.attachment_download_error))
        // Other files open with the system.
        click("notes.txt")
        ComposeFinder.waitFor("the viewer") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals("text/plain", viewer.type)
        // The viewer gets a content URI that the test can read back through the resolver.
        assertEquals("minutes", app.contentResolver.openInputStream(viewer.data!!)!!.readBytes().decodeToString())
    }
}
