/*
 * Holds fixed composable lambdas, each stored once in a val, so every read returns the same
 * instance for use as slot content. They read no outside state; their only inputs are string
 * resources and, in the ColumnScope block, the current MaterialTheme.
 */
package com.belmeza.messenger.ui.historytransfer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belmeza.messenger.R

// Shared, capture-free composable content used by the history transfer screen.
object `ComposableSingletons$HistoryTransferScreenKt` {

    /**
     * The RowScope receiver lets this lambda fill a slot typed as a RowScope lambda; the body
     * never uses the receiver, and the same holds for the other RowScope entries.
     */
    internal val `lambda$_43034756`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.history_transfer_cancel_confirm))
    }

    internal val `lambda$_336914440`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.history_transfer_continue))
    }

    /**
     * This is a plain () -> Unit with no receiver, so it only fits slots without a scope; the next
     * three have the same type.
     */
    internal val `lambda$_1438439192`: @Composable () -> Unit = {
        Text(stringResource(R.string.history_transfer_cancel_title))
    }

    internal val `lambda$_267230521`: @Composable () -> Unit = {
        Text(stringResource(R.string.history_transfer_cancel_body))
    }

    internal val `lambda$1708254148`: @Composable () -> Unit = {
        Text(stringResource(R.string.send))
    }

    internal val `lambda$1805811629`: @Composable () -> Unit = {
        Text(stringResource(R.string.history_transfer_role_target))
    }

    /**
     * This lambda renders two stacked Texts, a semibold heading and then a smaller body 4 dp below
     * it, tinted onSurfaceVariant. Color and typography are read from MaterialTheme during
     * composition, so they follow the active theme.
     */
    internal val `lambda$_1274502589`: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.history_transfer_text_only_title),
            fontWeight = FontWeight.SemiBold
        )
        Text(
            stringResource(R.string.history_transfer_text_only_body),
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val `lambda$1829344419`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.history_transfer_accept))
    }

    internal val `lambda$_222315807`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.decline))
    }

    internal val `lambda$_1092621100`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.history_transfer_stop_safely))
    }

    internal val `lambda$_1766735330`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.done))
    }

    internal val `lambda$1611153141`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    internal val `lambda$_2064720717`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.history_transfer_remove_incomplete))
    }

    /**
     * Like the others, this Text is resolved through stringResource on each composition, so it
     * follows the current locale.
     */
    internal val `lambda$171409324`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
