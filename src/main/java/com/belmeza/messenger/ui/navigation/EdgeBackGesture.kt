/*
 * Turns a horizontal swipe that starts near the back edge of this composable into predictive back
 * events on the navigation event dispatcher found in composition. One EdgeBackInput is registered
 * with that dispatcher while the composable stays composed. The pointer handler drives it through
 * start and progress, then either cancel or complete. Events are read in the Initial pass, so they
 * are seen before children handle them. Once a swipe has started, its changes are consumed.
 * canStart is checked before starting and on every event after that, so a started swipe can be
 * abandoned partway.
 */
package com.belmeza.messenger.ui.navigation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEvent
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import kotlin.math.abs
import kotlin.math.max

@Composable
fun Modifier.edgeBackGesture(
    enabled: Boolean,
    canStart: () -> Boolean
): Modifier {
    val dispatcher = LocalNavigationEventDispatcherOwner.current
        ?.navigationEventDispatcher
    val input = remember { EdgeBackInput() }
    // The gesture coroutine is not restarted when canStart changes, so this makes it always call
    // the latest lambda.
    val allowed by rememberUpdatedState(canStart)
    // In right-to-left layouts the back edge is the right side, and horizontal distances are
    // mirrored.
    val rtl =
        LocalLayoutDirection.current == LayoutDirection.Rtl
    // 0.4 cm expressed in pixels
    val physicalThreshold =
        LocalContext.current.resources.displayMetrics.xdpi * 0.4f / 2.54f

    // Keyed on the dispatcher, so the input moves to a new dispatcher if the owner changes.
    // Removing it on dispose stops a composable that is gone from feeding events.
    DisposableEffect(dispatcher, input) {
        dispatcher?.addInput(input)

        onDispose {
            dispatcher?.removeInput(input)
        }
    }

    // When disabled or with no dispatcher, the modifier is returned unchanged. The input still
    // stays registered with any dispatcher that is present.
    return if (!enabled || dispatcher == null) {
        this
    } else {
        // These keys restart the gesture loop. Any swipe in progress is then torn down by the
        // catch block below.
        pointerInput(
            input,
            rtl,
            enabled,
            physicalThreshold
        ) {
            awaitEachGesture {
                // Not requiring an unconsumed down lets the edge swipe begin even if something
                // else already took the press.
                val down = awaitFirstDown(
                    requireUnconsumed = false,
                    pass = PointerEventPass.Initial
                )
                // At density 2.0 the hit zone is 48px, so a left-to-right down at x=40 qualifies
                // and one at x=50 does not.
                val edgePx = 24.dp.toPx()
                val isAtBackEdge =
                    if (rtl) {
                        down.position.x >= size.width - edgePx
                    } else {
                        down.position.x <= edgePx
                    }
                if (!isAtBackEdge || !allowed()) return@awaitEachGesture
                val edge =
                    if (rtl) NavigationEvent.EDGE_RIGHT
                    else NavigationEvent.EDGE_LEFT
                // Makes totalX positive for movement away from the back edge on either side.
                val direction = if (rtl) -1f else 1f
                var totalX = 0f
                var progress = 0f
                var started = false

                try {
                    while (true) {
                        val event =
                            awaitPointerEvent(
                                pass = PointerEventPass.Initial
                            )
                        // Zero or several pointers end the gesture and cancel any back already
                        // started.
                        if (event.changes.size != 1) {
                            if (started) {
                                input.cancel()
                            }
                            return@awaitEachGesture
                        }
                        val change = event.changes.first()

                        if (started && !allowed()) {
                            input.cancel()
                            return@awaitEachGesture
                        }

                        totalX =
                            (change.position.x - down.position.x) *
                                direction
                        val totalY =
                            abs(change.position.y - down.position.y)
                        // A mostly vertical drag past touch slop is left as a scroll before any
                        // back starts.
                        if (
                            !started &&
                            totalY > viewConfiguration.touchSlop &&
                            totalY >= abs(totalX)
                        ) {
                            return@awaitEachGesture
                        }
                        // On lift, a started back completes only if nothing else consumed the
                        // release and progress is at least 0.33. On a 1080px width, 300px gives
                        // 0.28 and cancels, while 400px gives 0.37 and completes.
                        if (!change.pressed) {
                            if (started) {
                                val consumed = change.isConsumed
                                change.consume()
                                if (consumed || progress < 0.33f) {
                                    input.cancel()
                                } else {
                                    input.complete()
                                }
                                return@awaitEachGesture
                            }
                            return@awaitEachGesture
                        }
                        // With xdpi 420, 0.4 cm is about 66px, so the larger of that and touch
                        // slop is needed.
                        val activationDistance = maxOf(
                            viewConfiguration.touchSlop,
                            physicalThreshold
                        )
                        // Needs three times more horizontal than vertical travel: 90px across
                        // passes with 25px down (30 > 25) but fails with 40px.
                        if (
                            !started &&
                            totalX >= activationDistance &&
                            totalX / 3f > totalY
                        ) {
                            if (!allowed()) {
                                return@awaitEachGesture
                            }
                            started = true
                            input.start(
                                NavigationEvent(
                                    swipeEdge = edge,
                                    progress = 0f,
                                    touchX = down.position.x,
                                    touchY = down.position.y
                                )
                            )
                        }
                        if (started) {
                            change.consume()
                            // Progress is the fraction of the width. For example, 540px on a
                            // 1080px width gives 0.5. max(..., 1) avoids dividing by zero before
                            // layout.
                            progress =
                                (totalX / max(size.width, 1))
                                    .coerceIn(0f, 1f)
                            input.progress(
                                NavigationEvent(
                                    swipeEdge = edge,
                                    progress = progress,
                                    touchX = change.position.x,
                                    touchY = change.position.y
                                )
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Any throwable, including cancellation when the keys change or the node
                    // leaves, cancels a started back before rethrowing.
                    if (started) {
                        input.cancel()
                    }
                    throw e
                }
            }
        }
    }
}
