package com.belmeza.messenger.ui.components.navigation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.navigation.TopLevelDestination
import com.belmeza.messenger.ui.theme.TelegramPresentation

private val items = listOf(
    NavigationItemModel(TopLevelDestination.CHATS, R.string.chats, R.drawable.ic_chats),
    NavigationItemModel(TopLevelDestination.CONTACTS, R.string.contacts, R.drawable.ic_contacts),
    NavigationItemModel(TopLevelDestination.SETTINGS, R.string.settings, R.drawable.ic_settings),
    NavigationItemModel(TopLevelDestination.PROFILE, R.string.profile, R.drawable.ic_profile),
)

/**
 * The bottom bar of the top-level tabs. Its indicator follows [pagePosition] (the pager's page
 * plus offset) while the tabs are swiped, else slides to the selected tab.
 */
@Composable
fun MessengerNavigationBar(
    selectedDestination: TopLevelDestination,
    chatsUnreadCount: Int,
    animationsEnabled: Boolean,
    pagePosition: Float?,
    animateEntrance: Boolean = false,
    onDestinationSelected: (TopLevelDestination) -> Unit,
) {
    val selectedIndex = items.indexOfFirst { it.destination == selectedDestination }.toFloat()
    val animatedIndex by animateFloatAsState(
        targetValue = selectedIndex,
        animationSpec = tween(if (animationsEnabled) 330 else 0, easing = TelegramPresentation.navigationEasing),
        label = "navigationIndicator",
    )
    val indicatorAlpha by animateFloatAsState(
        targetValue = 1f,
        animationSpec = tween(if (animationsEnabled && animateEntrance) 330 else 0),
        label = "navigationEntrance",
    )
    // The same height that MessengerNavigation keeps free below its pages.
    val height = (56 + (LocalDensity.current.fontScale.coerceAtLeast(1f) - 1f) * 20 + 16).dp
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp, modifier = Modifier.fillMaxWidth().height(height)) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
            val itemWidth = maxWidth / items.size
            Box(
                Modifier
                    .offset(x = itemWidth * (pagePosition ?: animatedIndex))
                    .width(itemWidth)
                    .fillMaxHeight()
                    .padding(horizontal = 12.dp)
                    .alpha(indicatorAlpha)
                    .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(16.dp)),
            )
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.SpaceEvenly) {
                items.forEach { item ->
                    val selected = item.destination == selectedDestination
                    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    Column(
                        Modifier
                            .width(itemWidth)
                            .fillMaxHeight()
                            .selectable(selected = selected, role = Role.Tab) { onDestinationSelected(item.destination) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        val unread = if (item.destination == TopLevelDestination.CHATS) chatsUnreadCount else 0
                        val unreadDescription = pluralStringResource(R.plurals.navigation_unread_messages, unread, unread)
                        BadgedBox(
                            badge = {
                                Box(Modifier.semantics { contentDescription = unreadDescription }) { NavigationBadge(unread) }
                            },
                        ) {
                            Icon(painterResource(item.iconRes), contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
                        }
                        Text(stringResource(item.labelRes), color = color, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
