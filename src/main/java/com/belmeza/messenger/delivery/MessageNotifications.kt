/*
 * For each pending notification from the native store, resolves whether it may show from the
 * global preferences, the chat's per-kind mode and any organization mute. It posts it unless that
 * chat is open on screen, then marks it finished. Notifications are tagged with their event id
 * under id 0, so a repeated event replaces its earlier one rather than adding another.
 */
package com.belmeza.messenger.delivery

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.belmeza.messenger.MainActivity
import com.belmeza.messenger.NativeBridge
import com.belmeza.messenger.R
import com.belmeza.messenger.data.ApiResponseParser
import com.belmeza.messenger.data.AppPreferences
import com.belmeza.messenger.data.NotificationPreferences
import com.belmeza.messenger.organization.OrganizationMuteStore
import com.belmeza.messenger.ui.settings.AutoDownloadPolicy
import com.belmeza.messenger.ui.settings.DownloadChat
import com.belmeza.messenger.ui.settings.NotificationCategoryStore
import org.json.JSONObject

/**
 * Posts a notification for each message that a sync brought in (NativeBridge.pendingNotifications)
 * as the notification preferences, the chat's mode and the organization's mutes allow, on the
 * channel of its chat's kind, then finishes it so that it is never posted twice. Tapping one opens
 * its chat; the chat open on screen gets none.
 */
internal class MessageNotifications(private val context: Context) {
    fun post(databasePath: String, deviceId: String, openConversation: String?) {
        val pending = ApiResponseParser.requireSuccess(NativeBridge.pendingNotifications(databasePath, deviceId))
            .getJSONArray("notifications")
        // An empty list returns before any preference or mute store is read.
        if (pending.length() == 0) return
        val global = AppPreferences(context).notifications(deviceId)
        val modes = NotificationCategoryStore(context, deviceId)
        // Without an organization document nothing is muted by it.
        val mutes = runCatching { OrganizationMuteStore.read(context, databasePath, deviceId) }.getOrNull()
        val manager = NotificationManagerCompat.from(context)
        for (i in 0 until pending.length()) {
            val message = pending.getJSONObject(i)
            val conversation = message.getString("conversation_id")
            val kind = AutoDownloadPolicy.chat(message.optString("conversation_kind"))
            val resolved = modes.resolve(global, kind, conversation, mutes?.suppress(conversation) == true)
            // The open chat is skipped even when its notifications are enabled.
            if (resolved.enabled && conversation != openConversation) {
                manager.notify(message.getString("event_id"), 0, build(message, channel(manager, kind), resolved))
            }
            // Runs for every pending message, whether it was posted, disabled or on screen.
            NativeBridge.finishNotification(databasePath, deviceId, message.getString("event_id"))
        }
    }

    /**
     * Called once per posted message; registering an existing channel id again leaves the
     * channel's user settings alone and only refreshes its name.
     */
    private fun channel(manager: NotificationManagerCompat, kind: DownloadChat): String {
        // Direct chats go to the private channel, every other kind to the shared chats channel.
        val (id, name) = if (kind == DownloadChat.DIRECT) PRIVATE_CHANNEL to R.string.notice_private_message else CHATS_CHANNEL to R.string.notice_active_channel
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(id, NotificationManagerCompat.IMPORTANCE_HIGH).setName(context.getString(name)).build(),
        )
        return id
    }

    /**
     * Previews off drops the body text, not the title; with both sound and vibration off the
     * notification is posted silent.
     */
    private fun build(message: JSONObject, channel: String, preferences: NotificationPreferences) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.optString("title"))
            .setContentText(if (preferences.previews) message.optString("body") else null)
            .setWhen(message.optLong("created_at_ms"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults((if (preferences.sound) NotificationCompat.DEFAULT_SOUND else 0) or (if (preferences.vibration) NotificationCompat.DEFAULT_VIBRATE else 0))
            .setSilent(!preferences.sound && !preferences.vibration)
            .setAutoCancel(true)
            .setContentIntent(openChat(message.getString("conversation_id")))
            .build()

    /**
     * The request code is derived from the conversation id, so different chats get separate
     * PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extra.
     */
    private fun openChat(conversation: String): PendingIntent = PendingIntent.getActivity(
        context,
        conversation.hashCode(),
        Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_CONVERSATION, conversation)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        /** The chat that a tapped notification opens. */
        const val EXTRA_CONVERSATION = "com.belmeza.messenger.extra.CONVERSATION"
        private const val PRIVATE_CHANNEL = "private_messages"
        private const val CHATS_CHANNEL = "chat_messages"
    }
}
