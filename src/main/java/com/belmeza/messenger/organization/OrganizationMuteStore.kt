/*
 * Keeps a per-device sample that pairs a server timestamp with the device's elapsed-realtime clock
 * and boot count, and uses it to estimate the current server time. record stores the sample in
 * SecureStore under a key that includes the device id, and sample and serverNow read it back. read
 * resolves the account and organization state through NativeBridge and picks the document to use.
 * It then pairs that document's chat mutes with the estimated server time in an
 * OrganizationMutePolicy.
 */
package com.belmeza.messenger.organization

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.belmeza.messenger.NativeBridge
import com.belmeza.messenger.SecureStore
import org.json.JSONObject

object OrganizationMuteStore {
    /**
     * Returns -1 when the boot count setting cannot be read.
     */
    private fun boot(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    fun record(context: Context, device: String, serverNowMs: Long) {
        // Non-positive server times are ignored, so any earlier sample stays in place.
        if (serverNowMs <= 0) return
        val value = JSONObject()
            .put("server", serverNowMs)
            .put("elapsed", SystemClock.elapsedRealtime())
            .put("boot", boot(context))
        SecureStore(context.applicationContext)
            .put("organization_time_$device", value.toString(), true)
    }

    /**
     * A missing entry returns null directly, and any parse failure, such as malformed JSON or a
     * missing field, also becomes null through runCatching.
     */
    fun sample(context: Context, device: String): OrganizationTimeSample? = runCatching {
        val value = SecureStore(context.applicationContext)
            .getStrict("organization_time_$device") ?: return null
        val json = JSONObject(value)
        OrganizationTimeSample(
            json.getLong("server"),
            json.getLong("elapsed"),
            json.getInt("boot"),
        )
    }.getOrNull()

    fun serverNow(context: Context, device: String): Long? =
        sample(context, device)?.now(SystemClock.elapsedRealtime(), boot(context))

    fun read(context: Context, path: String, device: String): OrganizationMutePolicy {
        val account = JSONObject(
            NativeBridge.resolveOrganizationAccount(path, device),
        )
        // check throws IllegalStateException when the bridge reports failure, so read throws
        // instead of returning an empty policy.
        check(account.optBoolean("ok"))
        val userId = account.getJSONObject("state").getString("userId")
        val state = JSONObject(NativeBridge.loadOrganization(path, userId, device))
        check(state.optBoolean("ok"))
        val organization = state.getJSONObject("state")
        // A pending document takes precedence over the last snapshot.
        val document = organization.optJSONObject("pending")
            ?.getJSONObject("document")
            ?: organization.getJSONObject("snapshot").getJSONObject("document")
        // Only chats that have a mute time enter the map. If a conversation id appears twice,
        // toMap keeps the later entry.
        val mutes = decodeDocument(document).chats.mapNotNull { chat ->
            chat.muteUntilMs?.let { chat.id to it }
        }.toMap()
        return OrganizationMutePolicy(mutes, serverNow(context, device))
    }
}
