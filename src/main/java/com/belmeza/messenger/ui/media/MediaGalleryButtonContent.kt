/*
 * Keeps two composable lambdas in an object so they are created once and reused: a localized retry
 * label and a white back icon with a localized description.
 */
package com.belmeza.messenger.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belmeza.messenger.R

// Shared composable content used by the media gallery dialog.
internal object MediaGalleryButtonContent {
    /**
     * Declared on RowScope so it can fill a button's content slot.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    /**
     * The white tint is fixed and does not follow the theme.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_pulse_back),
            contentDescription = stringResource(R.string.back),
            tint = Color.White,
        )
    }
}
