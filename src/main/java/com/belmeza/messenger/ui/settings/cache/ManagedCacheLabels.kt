package com.belmeza.messenger.ui.settings.cache

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belmeza.messenger.R

/**
 * Text content slots used by the managed cache settings screen.
 */
internal object ManagedCacheLabels {

    /** Button label for clearing the caches. */
    val batchCacheClear: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.batch_cache_clear))
    }

}
