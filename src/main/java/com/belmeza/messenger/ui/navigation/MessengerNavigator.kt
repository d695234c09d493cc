/*
 * Defines the navigator contract and pure helpers that give the back stack its canonical shape.
 * rememberMessengerNavigationState seeds a Navigation 3 back stack with normalizeMessengerStack
 * output. Once per stack, it rewrites the stack if it is not in that form, then marks
 * normalization complete. isNavigationStackRenderable checks a list against the same form.
 * selectTopLevelInStack is the in-place mutation behind MessengerNavigationState.selectTopLevel,
 * and projectDisplayStack maps the stack to what is shown under RootTabsRoute.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.rememberNavBackStack

interface MessengerNavigator {
    val currentRoute: MessengerRoute

    fun selectTopLevel(destination: TopLevelDestination): TopLevelSelection

    fun navigate(route: MessengerRoute)

    fun navigateUp(): Boolean
}

fun resolveTopLevelSelection(
    current: TopLevelDestination,
    requested: TopLevelDestination,
): TopLevelSelection = TopLevelSelection(
    destination = requested,
    reselected = current == requested,
)

/**
 * Matches the enum name exactly; a null or unknown name returns fallback.
 */
fun restoreTopLevelDestination(
    savedName: String?,
    fallback: TopLevelDestination,
): TopLevelDestination = TopLevelDestination.entries.firstOrNull { it.name == savedName }
    ?: fallback

internal fun normalizeMessengerStack(
    routes: List<MessengerRoute>,
    maxDepth: Int = 64,
): List<MessengerRoute> {
    // The result always starts with one ChatsRoute. Routes with invalid parameters are dropped,
    // and later ChatsRoute entries and back-to-back duplicates are skipped. A repeated ChatRoute
    // pops back to its earlier copy, e.g. [Contacts, Chat(a), Settings, Chat(a)] becomes [Chats,
    // Contacts, Chat(a)].
    val normalized = mutableListOf<MessengerRoute>(ChatsRoute)
    routes
        .filter(MessengerRoute::hasValidParameters)
        .forEach { route ->
            if (route == ChatsRoute || normalized.lastOrNull() == route) return@forEach
            val existingIndex = if (route is ChatRoute) normalized.indexOfLast { it == route } else -1
            if (existingIndex >= 0) {
                while (normalized.lastIndex > existingIndex) normalized.removeAt(normalized.lastIndex)
            } else {
                normalized += route
            }
        }
    // Past maxDepth, ChatsRoute is kept plus the newest maxDepth-1 entries; e.g. 70 entries with a
    // maxDepth of 64 leave Chats plus the last 63. maxDepth must be at least 1 for takeLast.
    return if (normalized.size <= maxDepth) {
        normalized
    } else {
        listOf(ChatsRoute) + normalized.takeLast(maxDepth - 1)
    }
}

/**
 * A ChatRoute id must be 1–128 letters, digits or . _ : -. A LogDetailRoute fileId must be digits,
 * a hyphen, then 20–64 hex digits or hyphens. Every other route passes.
 */
fun MessengerRoute.hasValidParameters(): Boolean = when (this) {
    is ChatRoute -> conversationId.matches(Regex("[A-Za-z0-9._:-]{1,128}"))
    is LogDetailRoute -> fileId.matches(Regex("[0-9]{1,20}-[a-fA-F0-9-]{20,64}"))
    else -> true
}

fun selectTopLevelInStack(
    stack: MutableList<MessengerRoute>,
    destination: TopLevelDestination,
) {
    // CHATS trims the stack to its bottom entry. Any other tab pops back to the latest copy of its
    // root route, or pushes that root when absent; e.g. [Chats, Contacts, Chat(a)] with CONTACTS
    // selected becomes [Chats, Contacts].
    if (destination == TopLevelDestination.CHATS) {
        while (stack.size > 1) stack.removeAt(stack.lastIndex)
        return
    }
    val root = destination.rootRoute
    val rootIndex = stack.indexOfLast { it == root }
    if (rootIndex >= 0) {
        while (stack.lastIndex > rootIndex) stack.removeAt(stack.lastIndex)
    } else {
        stack += root
    }
}

@Composable
fun rememberMessengerNavigationState(
    initialRoute: MessengerRoute,
): MessengerNavigationState {
    // Seeds the stack with the normalized initial route; e.g. Contacts gives [Chats, Contacts],
    // and an invalid ChatRoute gives [Chats].
    val backStack = rememberNavBackStack(
        *normalizeMessengerStack(listOf(initialRoute)).toTypedArray(),
    )
    val state = remember(backStack) {
        MessengerNavigationState(backStack)
    }

    // Runs once per backStack instance. The stack is cleared and refilled only when it differs
    // from its normalized form, which also drops any keys that are not MessengerRoute. The flag is
    // set in both cases.
    LaunchedEffect(backStack) {
        val currentRoutes = backStack.filterIsInstance<MessengerRoute>()
        val normalizedRoutes = normalizeMessengerStack(currentRoutes)
        if (currentRoutes != normalizedRoutes) {
            while (backStack.isNotEmpty()) backStack.removeLastOrNull()
            normalizedRoutes.forEach { route -> backStack.add(route) }
        }
        state.markNormalizationComplete()
    }
    return state
}

fun isNavigationStackRenderable(routes: List<MessengerRoute>): Boolean =
    routes == normalizeMessengerStack(routes)

/** Returns RootTabsRoute followed by the routes pushed after the latest top-level root route. */
fun projectDisplayStack(routes: List<MessengerRoute>): List<MessengerRoute> {
    // Finds the newest route equal to any destination's rootRoute. With none, the index is -1 and
    // drop(0) keeps every route; stray RootTabsRoute entries are removed so it appears only at the
    // front.
    val latestTopLevelIndex = routes.indexOfLast { route ->
        TopLevelDestination.entries.any { destination -> destination.rootRoute == route }
    }
    return listOf(RootTabsRoute) + routes.drop(latestTopLevelIndex + 1).filterNot { it == RootTabsRoute }
}
