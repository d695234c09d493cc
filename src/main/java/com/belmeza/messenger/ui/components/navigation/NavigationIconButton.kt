/*
 * Wraps a Material 3 IconButton around an Icon loaded from a drawable resource, passing the click
 * callback and modifier straight through.
 */
package com.belmeza.messenger.ui.components.navigation

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

@Composable
fun NavigationIconButton(
    @DrawableRes iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        // No tint is passed, so Icon uses its default tint from the surrounding content color.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
        )
    }
}
