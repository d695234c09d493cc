/*
 * Shows cached media sizes per kind, thumbnail size and the outcome of the last clear, with a
 * button that starts clearing. It gets a MediaCacheModel from the view's ViewModel store, asks it
 * to refresh when first shown, and then redraws from its state flow.
 */
package com.belmeza.messenger.ui.settings.cache

import android.app.Application
import android.content.Context
import android.text.format.Formatter
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.components.settings.SettingsGroup
import com.belmeza.messenger.ui.components.settings.SettingsInfoRow

@Composable
fun ManagedCacheSettings() {
    val context = LocalContext.current
    // Throws if the view tree has no ViewModelStoreOwner, so this must be hosted where one is set.
    val owner = checkNotNull(LocalView.current.findViewTreeViewModelStoreOwner())
    // Keyed on the owner, so the provider lookup reruns only when the owner changes.
    val model = remember(owner) {
        ViewModelProvider(
            owner,
            ViewModelProvider.AndroidViewModelFactory.getInstance(context.applicationContext as Application),
        )[MediaCacheModel::class.java]
    }
    val state by model.state.collectAsStateWithLifecycle()
    // Runs once per model instance, not on every recomposition.
    LaunchedEffect(model) { model.refresh() }
    SettingsGroup {
        // The order of these pairs sets the order of the rows.
        listOf(
            CacheMediaKind.IMAGE to R.string.batch_cache_images,
            CacheMediaKind.VIDEO to R.string.batch_cache_video,
            CacheMediaKind.AUDIO to R.string.batch_cache_audio,
            CacheMediaKind.OTHER to R.string.batch_cache_other,
        ).forEach { (kind, label) ->
            SettingsInfoRow(
                stringResource(label),
                bytes(context, state.inventory.bytes(kind)),
            )
        }
        SettingsInfoRow(
            stringResource(R.string.batch_cache_thumbnails),
            bytes(context, state.thumbnailBytes),
        )
        if (state.busy) Text(stringResource(R.string.batch_cache_busy))
        if (state.failed) Text(stringResource(R.string.batch_cache_error))
        // These rows appear only once the state holds a result.
        state.result?.let { result ->
            SettingsInfoRow(
                stringResource(R.string.batch_cache_removed),
                bytes(context, result.removedBytes),
            )
            // Adds the thumbnail bytes to the retained bytes, so 3 MB retained plus 1 MB of
            // thumbnails shows about 4 MB.
            SettingsInfoRow(
                stringResource(R.string.batch_cache_remaining),
                bytes(context, result.retainedBytes + state.thumbnailBytes),
            )
        }
        // Disabled while busy, so a second clear cannot start during one already running.
        Button(
            onClick = model::clear,
            enabled = !state.busy,
            content = ManagedCacheLabels.batchCacheClear,
        )
        Text(stringResource(R.string.batch_cache_scope))
    }
}

/**
 * Uses the context's locale and short units.
 */
private fun bytes(context: Context, value: Long): String =
    Formatter.formatShortFileSize(context, value)
