package com.belmeza.messenger

import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.texts
import com.belmeza.messenger.ComposeFinder.typeInto
import com.belmeza.messenger.ComposeFinder.waitForText
import com.belmeza.messenger.TestApp.text
import com.belmeza.messenger.data.SessionStore
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** The app started as a person starts it, and other people's devices on the same server file. */
object Accounts {
    /**
     * A getter, so each use reads the running test's application rather than one kept from an
     * earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    fun start(): MainActivity = TestApp.start()

    /** Starts the app and activates an account through its screens; returns this device's id. */
    fun signIn(name: String = "Bob", invite: String = "invite-me"): String {
        TestApp.signUp(name, invite)
        // The app is closed; the jobs start it again.
        TestApp.close()
        ComposeFinder.idle()
        // The !! fails the test when sign-up left no saved session.
        return SessionStore(SecureStore(app)).load()!!.deviceId
    }

    /** Links this device to [source]'s account through the link screens, as its user does. */
    fun linkThroughUi(source: Peer) {
        val link = source.beginLink()
        clickText(text(R.string.link_existing_account))
        typeInto(text(R.string.device_name), "Tablet")
        typeInto(text(R.string.device_link_code), link.getString("manual_code"))
        clickText(text(R.string.link_existing_ready))
        waitForText(text(R.string.codes_match))
        // The code this device shows must be the one the source's link status reports for the same
        // link.
        assertTrue(source.linkStatus(link.getString("link_id")).getString("security_code") in texts())
        clickText(text(R.string.codes_match))
        val approved = source.approve(link.getString("link_id"))
        assertTrue(approved.toString(), approved.getBoolean("ok"))
        waitForText(text(R.string.contacts))
    }

    /** Another app instance: its own database path in the same files directory, hence the same server. */
    class Peer(name: String) {
        /**
         * Lives in the app's files directory, where the server file is, so every peer and the app
         * share one server.
         */
        val path: String = File(app.filesDir, "peer-$name.sqlite3").absolutePath
        private val session = JSONObject(NativeBridge.activate(path, "invite-$name", name, "00"))
        val token: String = session.getString("access_token")
        val device: String = session.getString("device_id")

        /** Starts linking a new device to this account; its manual code and link id. */
        fun beginLink(): JSONObject = JSONObject(NativeBridge.beginDeviceLink(path, token, device, "00", "Phone", "android"))

        fun linkStatus(linkId: String): JSONObject = JSONObject(NativeBridge.deviceLinkStatus(path, token, device, linkId))

        /**
         * Approval reads the status first and passes its transcript_hash and target_pop back
         * unchanged.
         */
        fun approve(linkId: String): JSONObject = linkStatus(linkId).let {
            JSONObject(NativeBridge.approveDeviceLink(path, token, device, "00", linkId, it.getString("transcript_hash"), it.getString("target_pop")))
        }

        fun direct(with: String): String = JSONObject(NativeBridge.createDirect(path, token, with, "")).getString("conversation_id")

        fun group(title: String, vararg members: String): String =
            JSONObject(NativeBridge.createGroup(path, token, JSONArray(members.toList()).toString(), title)).getString("conversation_id")

        /**
         * A fresh UUID per send keeps identical texts distinct messages. check throws
         * IllegalStateException when "ok" is false.
         */
        fun send(conversation: String, text: String) =
            check(JSONObject(NativeBridge.sendText(path, token, device, "00", conversation, UUID.randomUUID().toString(), text)).getBoolean("ok"))

        /** Sends [bytes] as the attachment [name] of type [mime]. */
        fun sendFile(conversation: String, name: String, mime: String, bytes: ByteArray) {
            // One fixed file, overwritten by each upload.
            val file = File(app.cacheDir, "peer-upload").apply { writeBytes(bytes) }
            val result = JSONObject(NativeBridge.sendAttachmentFile(path, token, device, "00", conversation, UUID.randomUUID().toString(), name, mime, file.path, "", ByteArray(0)))
            assertTrue(result.toString(), result.getBoolean("ok"))
        }

        /** This peer's sync as the core answers it. */
        fun sync(): JSONObject = JSONObject(NativeBridge.sync(path, token, device, "00", 50))

        /** The conversations this peer receives. */
        fun receive(): List<JSONObject> = JSONObject(NativeBridge.receive(path, token, device, "00", 50)).getJSONArray("conversations")
            .let { list -> (0 until list.length()).map(list::getJSONObject) }

        /** The messages of [conversation] that this peer receives, oldest first. */
        fun messages(conversation: String): List<JSONObject> = receive().first { it.getString("id") == conversation }.getJSONArray("messages")
            .let { list -> (0 until list.length()).map(list::getJSONObject) }

        /**
         * Deleted messages are skipped; optBoolean treats a missing "deleted" as false.
         */
        fun bodies(conversation: String): List<String> = messages(conversation).filterNot { it.optBoolean("deleted") }.map { it.getString("body") }
    }
}
