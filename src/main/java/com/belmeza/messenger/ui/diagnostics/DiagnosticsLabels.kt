package com.belmeza.messenger.ui.diagnostics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belmeza.messenger.R

/**
 * Shared text-only composable lambdas used by the diagnostics screens.
 */
internal object DiagnosticsLabels {

    /**
     * Both delete lambdas render the same logs_delete string; they are separate values, so
     * changing one leaves the other unchanged.
     */
    internal val confirmDeleteLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.logs_delete)) }
    internal val rowDeleteLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.logs_delete)) }
    /**
     * RowScope receivers make these usable as button content, which is a Row; the plain lambdas
     * suit dialog title and body slots.
     */
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.cancel)) }
    internal val deleteTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.logs_delete_title)) }
    internal val deleteBody: @Composable (() -> Unit) = { Text(stringResource(R.string.logs_delete_body)) }
    internal val searchLabel: @Composable (() -> Unit) = { Text(stringResource(R.string.log_search)) }
    /**
     * Each lambda is created once per object, so every use shares the same instance instead of
     * allocating it again.
     */
    internal val loadMoreLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.log_load_more)) }
    internal val refreshLabel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.refresh)) }
}
