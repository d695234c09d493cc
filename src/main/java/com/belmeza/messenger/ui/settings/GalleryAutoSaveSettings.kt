/*
 * Renders the gallery auto-save settings for one device, reading and writing through a
 * GalleryAutoSaveStore created for that device id. Each per-category toggle and per-chat mode read
 * is cached with remember keyed on a revision counter, and every save increments that counter so
 * the cached reads run again. On Android Q and above it shows category toggles plus a searchable
 * list of per-chat overrides; older versions show only a legacy notice.
 */
package com.belmeza.messenger.ui.settings

import android.os.Build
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
import com.belmeza.messenger.ui.components.settings.SettingsToggleRow

@Composable
fun GalleryAutoSaveSettings(deviceId: String, chats: List<GalleryExportChat>) {
    // A blank device id renders nothing at all.
    if (deviceId.isBlank()) return
    val context = LocalContext.current
    // Changing deviceId creates a new store and resets revision, expansion and query.
    val store = remember(deviceId) { GalleryAutoSaveStore(context, deviceId) }
    // Bumped after each save so the remembered store reads are refreshed.
    var revision by remember(deviceId) { mutableStateOf(0) }
    var expanded by remember(deviceId) { mutableStateOf(false) }
    var query by remember(deviceId) { mutableStateOf("") }
    SettingsGroup {
        Text(stringResource(R.string.atlas_gallery_title))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shows one toggle per distinct known kind among the chats, in first-seen order; with
            // no chats, no toggles appear.
            val kinds = chats.map { it.kind }.filter { it != DownloadChat.UNKNOWN }.distinct()
            kinds.forEach { kind ->
                val enabled = remember(revision, deviceId, kind.ordinal) { store.category(kind) }
                SettingsToggleRow(
                    stringResource(
                        when (kind) {
                            DownloadChat.DIRECT -> R.string.atlas_gallery_direct
                            DownloadChat.GROUP -> R.string.atlas_gallery_groups
                            else -> R.string.atlas_gallery_channels
                        }
                    ),
                    "",
                    enabled
                ) { store.saveCategory(kind, it); revision++ }
            }
            TextButton(onClick = { expanded = !expanded }) { Text(stringResource(R.string.cache_peer_exceptions)) }
            if (expanded) {
                OutlinedTextField(query, { query = it }, singleLine = true)
                // Matches the trimmed query case-insensitively, so an empty query matches every
                // chat.
                val filtered = chats.filter { it.title.contains(query.trim(), true) }
                // With 45 matches, the refine hint shows and only the first 30 chats are listed.
                if (filtered.size > 30) Text(stringResource(R.string.cache_search_refine))
                filtered.take(30).forEach { chat ->
                    val mode = remember(revision, deviceId, chat.id) { store.peer(chat.id) }
                    SettingsInfoRow(chat.title, mode.label())
                    // Offers one button per mode for each chat; tapping one saves it and bumps
                    // revision.
                    GalleryPeerMode.entries.forEach { item ->
                        TextButton(onClick = { store.savePeer(chat.id, item); revision++ }) {
                            Text(item.label())
                        }
                    }
                }
            }
            Text(stringResource(R.string.atlas_gallery_scope))
        } else Text(stringResource(R.string.atlas_gallery_legacy))
    }
}

@Composable private fun GalleryPeerMode.label(): String = stringResource(
    when (this) {
        GalleryPeerMode.INHERIT -> R.string.atlas_notice_inherit
        GalleryPeerMode.SAVE -> R.string.atlas_gallery_save
        GalleryPeerMode.SKIP -> R.string.atlas_gallery_skip
    }
)
