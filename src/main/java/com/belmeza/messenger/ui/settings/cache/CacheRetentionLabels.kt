package com.belmeza.messenger.ui.settings.cache

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belmeza.messenger.R

/**
 * Text content slots used by the cache retention settings screen.
 */
internal object CacheRetentionLabels {

    /** Text button label for the per-chat exceptions entry. */
    val cachePeerExceptions: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cache_peer_exceptions))
    }

    /** Text for the chat search field. */
    val cacheSearchChats: @Composable () -> Unit = {
        Text(stringResource(R.string.cache_search_chats))
    }

    /** "Remove exception" text button label. */
    val cacheRemoveException: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cache_remove_exception))
    }

    /** "Remove exception" text button label, second use. */
    val cacheRemoveExceptionButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cache_remove_exception))
    }

    /** "Retry" text button label. */
    val cacheRetentionRetry: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cache_retention_retry))
    }
}
