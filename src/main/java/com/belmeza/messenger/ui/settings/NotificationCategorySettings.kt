/*
 * Shows notification settings for one device: one row per chat kind, and an optional manual list
 * of per-chat exceptions. Both sections read and write through a NotificationCategoryStore that is
 * remembered per deviceId. Each save bumps a shared revision counter, which forces every displayed
 * mode to be read from the store again.
 */
package com.belmeza.messenger.ui.settings

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow

@Composable
fun NotificationCategorySettings(
    deviceId: String,
    chats: List<NotificationChat>,
) {
    // A blank device id renders nothing, so no store is created for it.
    if (deviceId.isBlank()) return
    val context = LocalContext.current
    val store = remember(deviceId) { NotificationCategoryStore(context, deviceId) }
    // Bumped after each save so the remembered modes are read from the store again.
    var revision by remember(deviceId) { mutableStateOf(0) }
    var manual by remember(deviceId) { mutableStateOf(false) }
    var query by remember(deviceId) { mutableStateOf("") }

    SettingsGroup {
        // Kinds are deduplicated and UNKNOWN is skipped: chats of kinds DIRECT, DIRECT, GROUP and
        // UNKNOWN give two rows, DIRECT and GROUP.
        val kinds = chats.map { it.kind }.filter { it != DownloadChat.UNKNOWN }.distinct()
        kinds.forEach { kind ->
            val mode = remember(revision, deviceId, kind) { store.category(kind) }
            // Any kind other than DIRECT or GROUP gets the channel label.
            val label = when (kind) {
                DownloadChat.DIRECT -> R.string.cache_kind_private
                DownloadChat.GROUP -> R.string.cache_kind_group
                else -> R.string.cache_kind_channel
            }
            SettingsInfoRow(stringResource(label), notificationModeLabel(mode))
            // Category rows offer every mode except INHERIT, while per-chat rows offer all modes,
            // including INHERIT.
            NotificationMode.entries
                .filter { it != NotificationMode.INHERIT }
                .forEach { option ->
                    TextButton(onClick = {
                        store.saveCategory(kind, option)
                        revision += 1
                    }) { Text(notificationModeLabel(option)) }
                }
        }
        TextButton(onClick = { manual = !manual }) {
            Text("Ручной список точных исключений")
        }
        if (manual) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Найти чат по названию") },
                singleLine = true,
            )
            // The trimmed query is matched case-insensitively, so a blank query matches every
            // chat. With 45 matches, the refine hint appears and only the first 30 chats are
            // listed.
            val matched = chats
                .filter { it.title.contains(query.trim(), ignoreCase = true) }
                .also { if (it.size > 30) Text(stringResource(R.string.cache_search_refine)) }
                .take(30)
            matched.forEach { chat ->
                val mode = remember(revision, deviceId, chat.id) {
                    store.peer(chat.id)
                }
                SettingsInfoRow(chat.title, notificationModeLabel(mode))
                NotificationMode.entries.forEach { option ->
                    TextButton(onClick = {
                        store.savePeer(chat.id, option)
                        revision += 1
                    }) { Text(notificationModeLabel(option)) }
                }
            }
        }
        Text(stringResource(R.string.atlas_notice_scope))
    }
}

/**
 * The when covers all four modes, so adding a NotificationMode entry requires adding a label here.
 */
@Composable
private fun notificationModeLabel(mode: NotificationMode): String = stringResource(
    when (mode) {
        NotificationMode.INHERIT -> R.string.atlas_notice_inherit
        NotificationMode.ALERT -> R.string.atlas_notice_alert
        NotificationMode.SILENT -> R.string.atlas_notice_silent
        NotificationMode.MUTE -> R.string.atlas_notice_mute
    }
)
