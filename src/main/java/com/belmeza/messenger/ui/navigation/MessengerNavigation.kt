/*
 * Shows the app's screens from a back stack kept by the navigation state. The stack is projected
 * into a display stack for NavDisplay, whose root entry is a horizontal pager over the top-level
 * destinations. Other entries wrap either composable content or Android Views from a legacy view
 * cache. The pager and the selected destination follow each other: a new selection scrolls the
 * pager, and a finished user swipe selects the page it lands on. Until the navigation state
 * finishes normalizing, only an empty box is drawn and none of the later state is created.
 */
package com.belmeza.messenger.ui.navigation

import android.animation.ValueAnimator
import android.view.View
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.ui.NavDisplay
import com.belmeza.messenger.ui.components.navigation.MessengerAppShell
import com.belmeza.messenger.ui.theme.TelegramPresentation

@Composable
fun MessengerNavigation(
    initialRoute: MessengerRoute,
    chatsUnreadCount: Int,
    animationsEnabled: Boolean,
    onNavigatorAvailable: (MessengerNavigator?) -> Unit,
    viewFactory: (MessengerRoute) -> View,
    profileContent: @Composable () -> Unit,
    settingsContent: @Composable () -> Unit,
    historyTransferContent: @Composable () -> Unit,
    notificationSettingsContent: @Composable () -> Unit,
    privacySettingsContent: @Composable () -> Unit,
    storageSettingsContent: @Composable () -> Unit,
    diagnosticsContent: @Composable () -> Unit,
    logsContent: @Composable () -> Unit,
    logDetailContent: @Composable (String) -> Unit,
    onTopLevelReselected: (TopLevelDestination) -> Unit = {},
    onRouteChanged: (MessengerRoute) -> Unit = {},
    onLegacyViewReady: (MessengerRoute, View) -> Unit = { _, _ -> },
    onLegacyViewReleased: (MessengerRoute, View) -> Unit = { _, _ -> },
    canStartBackGesture: () -> Boolean = { true }
) {
    // Motion needs both the caller's flag and the system animator setting, which reports false
    // when the animator duration scale is zero.
    val effectiveAnimations = animationsEnabled && ValueAnimator.areAnimatorsEnabled()
    // The keyboard counts as open when the IME bottom inset is positive; the back gesture and
    // pager swipes are blocked while it is open.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // In right-to-left layouts this sign flips every slide offset below, so pushed screens enter
    // from the left.
    val direction = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1 else 1
    val animationsEnabledState = rememberUpdatedState(effectiveAnimations)
    // The spec is rebuilt when the policy changes, and its lambda reads the updated state so that
    // it always sees the latest value.
    val navigationAnimationSpec = remember(effectiveAnimations) {
        PolicyAwareSlideSpec(tween(durationMillis = 330, easing = TelegramPresentation.navigationEasing)) { animationsEnabledState.value }
    }
    val navigationState = rememberMessengerNavigationState(initialRoute)
    // This return comes before the cache and pager state are remembered, so those are created only
    // once normalization is done.
    if (!navigationState.normalizationComplete) {
        Box(Modifier.fillMaxSize())
        return
    }

    val hierarchyStateStore = rememberLegacyHierarchyStateStore()
    // The cache is built once, using the factory and callbacks given on first composition.
    val legacyViewCache = remember {
        LegacyDestinationCache(viewFactory, hierarchyStateStore, onLegacyViewReady, onLegacyViewReleased)
    }
    // Back stack keys that are not MessengerRoute are left out of both the display stack and cache
    // retention.
    val backStackRoutes = navigationState.currentBackStack.mapNotNull { it as? MessengerRoute }
    val displayStack = projectDisplayStack(backStackRoutes)
    // This runs after every applied composition, so the cache keeps only views for routes still on
    // the full back stack, not just the projected one.
    SideEffect { legacyViewCache.retain(backStackRoutes.toSet()) }
    // The effect is keyed on the cache object, so the cache is cleared once, when this navigation
    // leaves composition.
    DisposableEffect(legacyViewCache) { onDispose { legacyViewCache.clear() } }

    val currentRoute = navigationState.currentRoute
    val selectedTopLevel = navigationState.selectedTopLevel
    val destinations = TopLevelDestination.entries
    val pagerState = rememberPagerState(initialPage = destinations.indexOf(selectedTopLevel), pageCount = { destinations.size })
    val pagerIsDragged by pagerState.interactionSource.collectIsDraggedAsState()
    // This flag is set by the pointer handler in the pager. A finger resting on a page counts as
    // movement, so selection waits until it is lifted.
    var pagerPointerDown by remember { mutableStateOf(false) }
    val isRootRoute = displayStack.size == 1
    // Density supplies the font scale for the bar height. At scale 1.3 the height is 56 + 6 + 16 =
    // 78dp. Scales below 1 are clamped to 1, which gives 72dp.
    val density = LocalDensity.current
    // Space kept free below the pages for the bottom navigation bar, grown with the font scale.
    val bottomBarHeight = (56 + (density.fontScale.coerceAtLeast(1f) - 1f) * 20 + 16).dp

    // The pager follows a selection made elsewhere. It animates with the navigation easing, or
    // jumps when motion is off, and does nothing if it has already settled on the target.
    LaunchedEffect(selectedTopLevel, effectiveAnimations) {
        val target = destinations.indexOf(selectedTopLevel)
        if (pagerState.settledPage != target) {
            if (effectiveAnimations) pagerState.animateScrollToPage(target, animationSpec = tween(durationMillis = 330, easing = TelegramPresentation.navigationEasing)) else pagerState.scrollToPage(target)
        }
    }

    // The effect restarts when the route changes between root and non-root, which also resets
    // swipedByUser.
    LaunchedEffect(pagerState, isRootRoute) {
        // Set once the user swipes, so that only user paging changes the selected destination.
        var swipedByUser = false
        // Movement includes a held pointer as well as an active scroll, so a paused drag is not
        // treated as finished.
        snapshotFlow { Triple(pagerIsDragged, pagerState.isScrollInProgress || pagerPointerDown, pagerState.settledPage) }.collect { (dragged, moving, page) ->
            if (!isRootRoute) return@collect
            if (dragged) swipedByUser = true
            // For example, a drag from page 0 that settles on page 1 selects CONTACTS only after
            // scrolling stops and the finger is up. Scrolls started by the effect above never set
            // swipedByUser, so they do not select anything again.
            if (!moving && swipedByUser) {
                swipedByUser = false
                // The bounds check guards the index, and the inequality skips selecting a
                // destination that is already selected.
                if (page in destinations.indices && destinations[page] != navigationState.selectedTopLevel) {
                    navigationState.selectTopLevel(destinations[page])
                }
            }
        }
    }

    // This also fires on first composition, reporting the initial route.
    LaunchedEffect(currentRoute) { onRouteChanged(currentRoute) }

    val presentation = currentRoute.presentation(navigationState.selectedTopLevel)
    // The navigator is handed out while this composition lives and is withdrawn with null when it
    // is disposed.
    DisposableEffect(navigationState) {
        onNavigatorAvailable(navigationState)
        onDispose { onNavigatorAvailable(null) }
    }

    // The last argument is the pager position as a fraction, for example 1.4 when 40% of the way
    // from page 1 to page 2. It is null when the root is covered.
    MessengerAppShell(
        presentation.parent,
        presentation.chrome == NavigationChrome.TOP_LEVEL,
        chatsUnreadCount,
        effectiveAnimations,
        { destination ->
            val selection = navigationState.selectTopLevel(destination)
            // Tapping the destination that is already selected is passed on as a reselection
            // rather than a move.
            if (selection.reselected) onTopLevelReselected(selection.destination)
        },
        if (isRootRoute) pagerState.currentPage + pagerState.currentPageOffsetFraction else null
    ) {
        // On a push the new screen enters from a full width away while the old one slides a
        // quarter width. For example, on a 1080px LTR screen that is from 1080 to 0 and from 0 to
        // -270. Pops reverse this, and with motion off every offset is 0.
        NavDisplay(
            backStack = displayStack,
            modifier = Modifier
                .fillMaxSize()
                .edgeBackGesture(displayStack.size > 1 && !keyboardVisible, canStartBackGesture),
            onBack = { navigationState.navigateUp() },
            transitionSpec = {
                slideInHorizontally(navigationAnimationSpec) { width -> if (effectiveAnimations) width * direction else 0 } togetherWith
                    slideOutHorizontally(navigationAnimationSpec) { width -> if (effectiveAnimations) -width * direction / 4 else 0 }
            },
            popTransitionSpec = {
                slideInHorizontally(navigationAnimationSpec) { width -> if (effectiveAnimations) -width * direction / 4 else 0 } togetherWith
                    slideOutHorizontally(navigationAnimationSpec) { width -> if (effectiveAnimations) width * direction else 0 }
            },
            predictivePopTransitionSpec = {
                slideInHorizontally(navigationAnimationSpec) { width -> if (effectiveAnimations) -width * direction / 4 else 0 } togetherWith
                    slideOutHorizontally(navigationAnimationSpec) { width -> if (effectiveAnimations) width * direction else 0 }
            },
            entryProvider = entryProvider {
                entry<RootTabsRoute> {
                    // User swipes need the root route, a closed keyboard and canStartBackGesture.
                    // Pages are keyed by destination name, so page state stays with its
                    // destination.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background)
                            .padding(bottom = bottomBarHeight)
                            .pointerInput(pagerState) {
                                // Each gesture is followed until no pointer is pressed.
                                // requireUnconsumed is false, so presses already consumed by the
                                // pager are still seen.
                                awaitEachGesture {
                                    awaitFirstDown(requireUnconsumed = false)
                                    pagerPointerDown = true
                                    // The finally block clears the flag even when the gesture is
                                    // cancelled, so the swipe selection cannot stay blocked.
                                    try {
                                        do {
                                            val event = awaitPointerEvent()
                                        } while (event.changes.any { it.pressed })
                                    } finally {
                                        pagerPointerDown = false
                                    }
                                }
                            },
                        userScrollEnabled = isRootRoute && !keyboardVisible && canStartBackGesture(),
                        key = { page -> destinations[page].name }
                    ) { page ->
                        OpaqueDestination {
                            // CHATS and CONTACTS are shown through the legacy view cache. SETTINGS
                            // and PROFILE are shown with the composable content supplied by the
                            // caller.
                            when (destinations[page]) {
                                TopLevelDestination.CHATS -> LegacyDestinationHost(ChatsRoute, legacyViewCache)
                                TopLevelDestination.CONTACTS -> LegacyDestinationHost(ContactsRoute, legacyViewCache)
                                TopLevelDestination.SETTINGS -> settingsContent()
                                TopLevelDestination.PROFILE -> profileContent()
                            }
                        }
                    }
                }
                // Devices and chat routes pass their own route object to the cache, so each
                // distinct route gets its own hosted view.
                entry<DevicesRoute> { route -> OpaqueDestination { LegacyDestinationHost(route, legacyViewCache) } }
                entry<HistoryTransferRoute> { OpaqueDestination { historyTransferContent() } }
                entry<ChatRoute> { route -> OpaqueDestination { LegacyDestinationHost(route, legacyViewCache) } }
                entry<NotificationSettingsRoute> { OpaqueDestination { notificationSettingsContent() } }
                entry<PrivacySettingsRoute> { OpaqueDestination { privacySettingsContent() } }
                entry<StorageSettingsRoute> { OpaqueDestination { storageSettingsContent() } }
                entry<DiagnosticsRoute> { OpaqueDestination { diagnosticsContent() } }
                entry<LogsRoute> { OpaqueDestination { logsContent() } }
                // Only the route's fileId is passed to the log detail content.
                entry<LogDetailRoute> { route -> OpaqueDestination { logDetailContent(route.fileId) } }
            }
        )
    }
}

@Composable
private fun OpaqueDestination(content: @Composable () -> Unit) {
    // The theme background fills the whole box, so a screen sliding over another does not show it
    // through transparent areas.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) { content() }
}
