/*
 * Runs one loop per gesture that reads every pointer event in the Initial pass. It keeps a running
 * pan since the first down and asks mediaGestureOwner on each event which owner holds the gesture.
 * That owner decides whether the event moves the dismiss offset, feeds zoom and pan into the image
 * transform, or resets the offset and leaves the event unconsumed. Shared state lives in the
 * holders passed in and in lifetime, whose attached flag gates dismissal, the return to rest and
 * the final unblock. The finally block runs whether the gesture ends normally or its coroutine is
 * cancelled.
 */
package com.belmeza.messenger.ui.media

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Routes each pointer gesture to transform, dismiss or pager ownership. A dismiss drag moves the dismiss offset and may
 * dismiss the media on release; a transform zooms and pans the image. When the gesture ends, the media returns to rest
 * unless it was dismissed. The pager is blocked while this gesture owns a transform or dismiss.
 */
internal class DismissGestureHandler(
    private val active: Boolean,
    private val aspectRatio: Float,
    private val lifetime: ImageGestureLifetime,
    private val dismissOffset: MutableState<Float>,
    private val image: MutableState<MediaImageTransform>,
    private val dismiss: State<(() -> Unit)?>,
    private val blocked: State<(Boolean) -> Unit>,
    private val currentlyActive: State<Boolean>,
    private val scope: CoroutineScope,
    private val motionEnabled: State<() -> Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // An inactive page or a non-positive aspect ratio returns at once, so no gesture is
        // handled at all.
        if (!active || aspectRatio <= 0f) return
        awaitEachGesture {
            // requireUnconsumed = false lets a down that something else already consumed still
            // start a gesture here.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Cancelling the settle job stops an animation back to rest from writing dismissOffset
            // while the new drag also writes it.
            lifetime.settle?.cancel()
            // The new drag continues from wherever the offset was stopped: at 30 px, a 50 px
            // downward pan gives 80.
            val startOffset = dismissOffset.value
            var owner = MediaGestureOwner.Waiting
            // This is the cumulative pan since the down, used for ownership and the dismiss
            // offset. The transform uses only each event's own pan.
            var pan = Offset.Zero
            var dismissed = false
            // Only a gesture that ended with all pointers up may animate back to rest.
            var ended = false
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val pointers = event.changes.count { it.pressed }
                    val released = event.changes.none { it.pressed }
                    // A release event that already arrives consumed does not dismiss. At this
                    // point this handler has not yet consumed the current event.
                    val consumedAtRelease = released && event.changes.any { it.isConsumed }
                    val eventPan = event.calculatePan()
                    pan += eventPan
                    // The owner is recomputed on every event from the previous owner, pointer
                    // count, current scale and total pan.
                    owner = mediaGestureOwner(
                        previous = owner,
                        pointers = pointers,
                        scale = image.value.scale,
                        dx = pan.x,
                        dy = pan.y,
                        touchSlop = viewConfiguration.touchSlop,
                        dismissEnabled = dismiss.value != null,
                    )
                    // This blocks the pager on every event while this gesture owns it. Nothing
                    // unblocks it inside the loop; only the finally block can.
                    if (owner == MediaGestureOwner.Transform || owner == MediaGestureOwner.Dismiss) blocked.value(true)
                    when (owner) {
                        MediaGestureOwner.Dismiss -> {
                            // The offset cannot go above its rest position: start 0 with pan.y of
                            // -40 gives 0.
                            dismissOffset.value = (startOffset + pan.y).coerceAtLeast(0f)
                            event.changes.forEach { it.consume() }
                            // Dismissal is checked only on the release event, and only if that
                            // event arrived unconsumed, the page is current, the lifetime is
                            // attached and shouldDismissMedia accepts the offset.
                            if (
                                released &&
                                !consumedAtRelease &&
                                currentlyActive.value &&
                                lifetime.attached &&
                                shouldDismissMedia(dismissOffset.value, size.height.toFloat(), density)
                            ) {
                                // Setting dismissed makes the finally block snap the offset to 0
                                // instead of animating it back.
                                dismissed = true
                                dismiss.value?.invoke()
                            }
                        }
                        MediaGestureOwner.Transform -> {
                            dismissOffset.value = 0f
                            // With useCurrent = false the centroid uses previous positions. It can
                            // come back Unspecified, and then this event leaves the image
                            // unchanged.
                            val centroid = event.calculateCentroid(useCurrent = false)
                            if (centroid != Offset.Unspecified) {
                                // The focus is measured from the container centre: width 1000 and
                                // centroid x 700 give focusX 200.
                                image.value = image.value.transform(
                                    zoom = event.calculateZoom(),
                                    panX = eventPan.x,
                                    panY = eventPan.y,
                                    focusX = centroid.x - size.width / 2f,
                                    focusY = centroid.y - size.height / 2f,
                                    width = size.width.toFloat(),
                                    height = size.height.toFloat(),
                                    aspectRatio = aspectRatio,
                                )
                            }
                            event.changes.forEach { it.consume() }
                        }
                        // Pager events are left unconsumed so the pager still receives them.
                        MediaGestureOwner.Pager -> dismissOffset.value = 0f
                        MediaGestureOwner.Waiting -> {}
                    }
                    // Only leaving through this break sets ended. A cancellation leaves it false,
                    // so no return animation starts.
                    if (!event.changes.any { it.pressed }) {
                        ended = true
                        break
                    }
                }
            } finally {
                if (ended && !dismissed && currentlyActive.value && lifetime.attached) {
                    returnToRest(lifetime, scope, motionEnabled, dismissOffset)
                } else {
                    dismissOffset.value = 0f
                }
                // After the gesture the pager stays blocked only while the page is current and
                // zoomed: a scale of 1.0 unblocks it.
                if (lifetime.attached) blocked.value(currentlyActive.value && image.value.scale > 1f)
            }
        }
    }
}
