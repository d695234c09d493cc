package com.belmeza.messenger.ui.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R

/**
 * Shared text-only composable lambdas used by the diagnostics screens.
 */
internal object `ComposableSingletons$DiagnosticsScreensKt` {

    /**
     * Both delete lambdas render the same logs_delete string; they are separate values, so
     * changing one leaves the other unchanged.
     */
    internal val `lambda$-1599697841`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.logs_delete)) }
    internal val `lambda$-383796914`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.logs_delete)) }
    /**
     * RowScope receivers make these usable as button content, which is a Row; the plain lambdas
     * suit dialog title and body slots.
     */
    internal val `lambda$-1238336372`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cancel)) }
    internal val `lambda$-1539094489`: @Composable (() -> Unit) = { Text(stringResource(R.string.logs_delete_title)) }
    internal val `lambda$-1966364218`: @Composable (() -> Unit) = { Text(stringResource(R.string.logs_delete_body)) }
    internal val `lambda$-1104195573`: @Composable (() -> Unit) = { Text(stringResource(R.string.log_search)) }
    /**
     * Each lambda is created once per object, so every use shares the same instance instead of
     * allocating it again.
     */
    internal val `lambda$428224734`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.log_load_more)) }
    internal val `lambda$663563350`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.refresh)) }
}
