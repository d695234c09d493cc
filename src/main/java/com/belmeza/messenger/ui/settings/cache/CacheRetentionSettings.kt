/*
 * Renders a settings section that shows and edits a per-device cache retention policy held by
 * CacheRetentionModel. The composable gets the model from the view's ViewModelStoreOwner and binds
 * it to the device id. It draws nothing until the model's state reports that same device. Each
 * edit builds a changed copy of the current policy and passes it to model.save, so the whole
 * policy is replaced rather than patched. The policy covers a total size limit, retention days per
 * chat kind, and per-chat exceptions.
 */
package com.belmeza.messenger.ui.settings.cache

import android.app.Application
import android.text.format.Formatter
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow
import com.belmeza.messenger.ui.components.settings.SettingsToggleRow

@Composable
fun CacheRetentionSettings(deviceId: String, chats: List<CacheChat>) {
    // A blank device id renders nothing and never binds the model.
    if (deviceId.isBlank()) return
    val context = LocalContext.current
    // checkNotNull throws IllegalStateException if the view tree has no ViewModelStoreOwner.
    val owner = checkNotNull(LocalView.current.findViewTreeViewModelStoreOwner())
    // Keyed on owner, so the provider lookup repeats only when the owner changes.
    val model = remember(owner) {
        ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory.getInstance(context.applicationContext as Application))[CacheRetentionModel::class.java]
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Rebinding runs again whenever deviceId changes.
    LaunchedEffect(deviceId) { model.bind(deviceId) }
    // Keying search and expanded on deviceId resets both when the device changes.
    var search by remember(deviceId) { mutableStateOf("") }
    var expanded by remember(deviceId) { mutableStateOf(false) }
    val policy = state.policy
    // Wait until the model state belongs to the requested device.
    if (state.deviceId != deviceId) return
    SettingsGroup {
        SettingsInfoRow(stringResource(R.string.cache_limit_title), Formatter.formatShortFileSize(context, policy.maximumBytes))
        // The values are MiB turned into Long bytes, e.g. 256 * 1024 * 1024 = 268435456.
        listOf(64L, 256L, 512L, 1024L).forEach { megabytes ->
            TextButton({ model.save(policy.copy(maximumBytes = megabytes * 1024 * 1024)) }, enabled = !state.busy) { Text(Formatter.formatShortFileSize(context, megabytes * 1024 * 1024)) }
        }
        // Rows appear only for kinds present in chats, in first-seen order, with duplicates
        // collapsed.
        chats.map { it.kind }.distinct().forEach { kind ->
            val label = when (kind) {
                CacheChatKind.PRIVATE -> R.string.cache_kind_private
                CacheChatKind.GROUP -> R.string.cache_kind_group
                CacheChatKind.CHANNEL -> R.string.cache_kind_channel
            }
            // A kind missing from categoryDays is shown as 30 days.
            SettingsInfoRow(stringResource(label), retentionLabel((policy.categoryDays[kind] ?: 30)))
            // Adding the pair to the map replaces any earlier value for that kind.
            listOf(0, 1, 7, 30).forEach { days ->
                TextButton({ model.save(policy.copy(categoryDays = policy.categoryDays + (kind to days))) }, enabled = !state.busy) { Text(retentionLabel(days)) }
            }
        }
        TextButton({ expanded = !expanded }, content = CacheRetentionLabels.cachePeerExceptions)
        if (expanded) {
            OutlinedTextField(search, { search = it }, label = CacheRetentionLabels.cacheSearchChats, singleLine = true)
            // A blank or all-space search matches every title, because contains("") is true.
            val visible = chats.filter { it.title.contains(search.trim(), ignoreCase = true) }
            // When more than 30 chats match, a refine hint is shown and only the first 30 are
            // drawn.
            if (visible.size > 30) Text(stringResource(R.string.cache_search_refine))
            visible.take(30).forEach { chat ->
                val value = policy.peers[chat.id] ?: PeerCacheRetention()
                // A null days value is shown with the category-default label.
                SettingsInfoRow(chat.title, value.days?.let { retentionLabel(it) } ?: stringResource(R.string.cache_category_default))
                // The toggle has no enabled flag, so the busy check sits inside the callback.
                SettingsToggleRow(stringResource(R.string.cache_keep_offline), chat.title, value.keepOffline, { if (!state.busy) model.save(policy.copy(peers = policy.peers + (chat.id to value.copy(keepOffline = it)))) })
                // Choosing null clears the chat's own days but keeps its entry and keepOffline.
                listOf(null, 0, 1, 7, 30).forEach { days ->
                    TextButton({ model.save(policy.copy(peers = policy.peers + (chat.id to value.copy(days = days)))) }, enabled = !state.busy) { Text(days?.let { retentionLabel(it) } ?: stringResource(R.string.cache_category_default)) }
                }
                // The remove button appears only when the chat already has an entry in peers.
                if (chat.id in policy.peers) TextButton({ model.save(policy.copy(peers = policy.peers - chat.id)) }, enabled = !state.busy, content = CacheRetentionLabels.cacheRemoveException)
            }
            // Exceptions kept for chats that are no longer in the list.
            val knownIds = chats.map { it.id }.toSet()
            // Entries whose ids are not in chats are listed here, capped at 30, so they can still
            // be removed.
            policy.peers.keys.filter { it !in knownIds }.take(30).forEach { id ->
                SettingsInfoRow(stringResource(R.string.cache_unavailable_chat), stringResource(R.string.cache_exception_retained))
                TextButton({ model.save(policy.copy(peers = policy.peers - id)) }, enabled = !state.busy, content = CacheRetentionLabels.cacheRemoveExceptionButton)
            }
        }
        if (state.busy) Text(stringResource(R.string.batch_cache_busy))
        // On failure, a retry button calls model.retry.
        if (state.failed) {
            Text(stringResource(R.string.cache_retention_error))
            TextButton(model::retry, content = CacheRetentionLabels.cacheRetentionRetry)
        }
        if (state.overLimit) Text(stringResource(R.string.cache_limit_protected))
        Text(stringResource(R.string.cache_retention_scope))
    }
}

/**
 * 0 maps to the keep label; any other value, e.g. 7, fills cache_ttl_days with that number.
 */
@Composable
private fun retentionLabel(days: Int) = if (days == 0) stringResource(R.string.cache_ttl_keep) else stringResource(R.string.cache_ttl_days, days)
