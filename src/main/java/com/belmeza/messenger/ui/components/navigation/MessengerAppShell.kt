/*
 * Builds the messenger's root screen: a full-size themed surface holding the caller's content,
 * with the bottom navigation bar drawn over it at the bottom centre. The bar slides in and out
 * over 330 ms only when both the caller's flag and the system animator setting allow animation.
 * Otherwise it simply appears or vanishes, and the bar gets animations turned off. The selected
 * destination, unread count, page position and selection callback pass unchanged to
 * MessengerNavigationBar.
 */
package com.belmeza.messenger.ui.components.navigation

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belmeza.messenger.ui.navigation.TopLevelDestination
import com.belmeza.messenger.ui.theme.TelegramPresentation

@Composable
fun MessengerAppShell(
    selectedDestination: TopLevelDestination,
    showBottomNavigation: Boolean,
    chatsUnreadCount: Int,
    animationsEnabled: Boolean,
    onDestinationSelected: (TopLevelDestination) -> Unit,
    pagePosition: Float? = null,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Only the content is padded by the safe-drawing insets; the bar sits in the outer
            // Box, so it overlays the content's bottom edge rather than pushing it up.
            Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                content()
            }

            // ValueAnimator.areAnimatorsEnabled() is false when the system animator duration scale
            // is zero, so both conditions must hold for the sliding path. It is a plain call, not
            // Compose state, so it is only re-read when this function recomposes.
            if (animationsEnabled && ValueAnimator.areAnimatorsEnabled()) {
                // Both offsets equal the bar's full height, so it slides between fully below its
                // slot and resting in place.
                AnimatedVisibility(
                    visible = showBottomNavigation,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(
                        animationSpec = tween(
                            durationMillis = 330,
                            easing = TelegramPresentation.navigationEasing
                        ),
                        initialOffsetY = { fullHeight -> fullHeight }
                    ),
                    exit = slideOutVertically(
                        animationSpec = tween(
                            durationMillis = 330,
                            easing = TelegramPresentation.navigationEasing
                        ),
                        targetOffsetY = { fullHeight -> fullHeight }
                    )
                ) {
                    // animateEntrance follows showBottomNavigation, so it is false while the exit
                    // slide runs.
                    MessengerNavigationBar(
                        selectedDestination = selectedDestination,
                        chatsUnreadCount = chatsUnreadCount,
                        animationsEnabled = animationsEnabled,
                        pagePosition = pagePosition,
                        animateEntrance = showBottomNavigation,
                        onDestinationSelected = onDestinationSelected
                    )
                }
            } else if (showBottomNavigation) {
                Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                    // animationsEnabled is forced to false here even if the caller passed true,
                    // because this branch also runs when the system has animations turned off.
                    MessengerNavigationBar(
                        selectedDestination = selectedDestination,
                        chatsUnreadCount = chatsUnreadCount,
                        animationsEnabled = false,
                        pagePosition = pagePosition,
                        onDestinationSelected = onDestinationSelected
                    )
                }
            }
        }
    }
}
