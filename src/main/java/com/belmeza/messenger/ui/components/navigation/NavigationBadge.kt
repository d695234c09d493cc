/*
 * Draws a count badge, showing nothing for zero or negative counts: 5 shows "5", 150 shows "99+".
 */
package com.belmeza.messenger.ui.components.navigation

import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun NavigationBadge(count: Int) {
    if (count <= 0) return

    Badge {
        Text(if (count > 99) "99+" else count.toString())
    }
}
