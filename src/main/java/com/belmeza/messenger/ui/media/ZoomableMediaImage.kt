package com.belmeza.messenger.ui.media

import android.animation.ValueAnimator
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.theme.PulseMetrics
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pinch-zoomable, panable image shared by the gallery pages and the in-chat image bubble so the
 * two surfaces behave identically. [active] marks the settled, focused page; inactive pages reset
 * their transform and offer no `stateDescription`/zoom action. [onPagingBlocked] is told after
 * every transform update whether the page is zoomed past 1x, so the enclosing HorizontalPager can
 * stop swallowing horizontal drags once a page is zoomed. The 48dp zoom TextButton keeps the zoom
 * affordance reachable without gestures.
 */
@Composable
fun ZoomableMediaImage(
    file: File,
    description: String,
    active: Boolean,
    onPagingBlocked: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    animationsEnabled: () -> Boolean,
) {
    // Stays 0 until a decode succeeds; zero is the "unknown size" value that disables zoom actions
    // and the button. Keyed on the file so a new image starts unknown again.
    var aspectRatio by remember(file) { mutableStateOf(0f) }
    ZoomableMediaSurface(
        aspectRatio = aspectRatio,
        active = active,
        onPagingBlocked = onPagingBlocked,
        modifier = Modifier.testTag("gallery-photo"),
        onDismiss = onDismiss,
        animationsEnabled = animationsEnabled,
    ) { gestureModifier ->
        AsyncImage(
            model = file,
            contentDescription = description,
            modifier = gestureModifier,
            onSuccess = { success ->
                val image = success.result.image
                if (image.height > 0) {
                    aspectRatio = image.width.toFloat() / image.height.toFloat()
                }
            },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Shared gallery/in-chat media gesture surface. Decoder details stay at the call sites; transform
 * bounds, two-axis panning, downward-dismiss classification, and accessible zoom actions live once.
 */
@Composable
fun ZoomableMediaSurface(
    aspectRatio: Float,
    active: Boolean,
    onPagingBlocked: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    animationsEnabled: () -> Boolean = { true },
    content: @Composable (Modifier) -> Unit,
) {
    val viewportState = remember { mutableStateOf(IntSize.Zero) }
    val transformState = remember { mutableStateOf(MediaImageTransform()) }
    val dismissOffset = remember { mutableStateOf(0f) }
    var viewport by viewportState
    var transform by transformState
    var dismissOffsetPx by dismissOffset
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    val latestAnimationsEnabled = rememberUpdatedState(animationsEnabled)
    val gestureScope = rememberCoroutineScope()
    // Re-read the latest paging-block callback / active flag inside the long-lived gesture
    // coroutines so a zoom callback created on an earlier pass never goes stale after the
    // settled page changes while a gesture is in progress.
    val latestOnPagingBlocked = rememberUpdatedState(onPagingBlocked)
    val latestActive = rememberUpdatedState(active)
    val lifetime = remember { ImageGestureLifetime() }
    val zoomLabel = stringResource(R.string.media_image_zoom)
    val resetLabel = stringResource(R.string.media_image_reset)
    // Shown as a whole percentage, e.g. a scale of 2.5 becomes 250.
    val scaleLabel = stringResource(R.string.media_image_scale, (transform.scale * 100).toInt())

    fun update(next: MediaImageTransform) = updateImage(transformState, next, lifetime, latestOnPagingBlocked, latestActive)

    fun zoom(): MediaImageTransform = zoomed(transform, Offset.Zero, viewport, aspectRatio)

    fun toggle() = toggle(transformState, aspectRatio, viewportState, lifetime, latestOnPagingBlocked, latestActive, Offset.Zero)

    // Pager ownership parity for rotation, async decode arrival, and programmatic sibling change:
    // the enclosing HorizontalPager and pinch gesture read only the current state, never a callback
    // captured when this effect first ran.
    LaunchedEffect(active, aspectRatio, viewport) {
        // A pending return animation is cancelled before the offset is zeroed, otherwise it would
        // keep writing a stale offset after the page changes.
        lifetime.settle?.cancel()
        dismissOffsetPx = 0f
        update(
            if (active) {
                // Re-clamps the existing transform whenever the viewport or decoded aspect ratio
                // changes, so rotation or late decode cannot leave the image panned out of bounds.
                transform.constrained(viewport.width.toFloat(), viewport.height.toFloat(), aspectRatio)
            } else {
                MediaImageTransform()
            },
        )
    }
    DisposableEffect(Unit) {
        lifetime.attached = true
        // Releases the pager on disposal so a page leaving composition while zoomed never
        // leaves horizontal paging blocked.
        ImageLifetimeDisposable(lifetime, latestOnPagingBlocked)
    }
    val baseModifier = modifier.fillMaxSize().clipToBounds().onSizeChanged { viewport = it }
    val rootModifier = if (active) {
        baseModifier
    } else {
        // Inactive pages expose no semantics at all, so accessibility services reach only the
        // settled page's zoom state and actions.
        baseModifier.clearAndSetSemantics { }
    }
    Box(modifier = rootModifier) {
        val gestureModifier = Modifier
            .fillMaxSize()
            .semantics(mergeDescendants = false) {
                stateDescription = scaleLabel
                customActions = listOf(
                    CustomAccessibilityAction(zoomLabel) {
                        // Refused while inactive or before the aspect ratio is known, since bounds
                        // cannot be computed without it; the negated comparison also rejects NaN.
                        if (!active || !(aspectRatio > 0f)) { return@CustomAccessibilityAction false }
                        update(zoom())
                        true
                    },
                    CustomAccessibilityAction(resetLabel) {
                        update(MediaImageTransform())
                        true
                    },
                )
            }
            // The drag (dismiss, pinch and pan) and the tap (zoom toggle) handlers.
            .pointerInput(
                active, aspectRatio, viewport,
                block = DismissGestureHandler(
                    active = active,
                    aspectRatio = aspectRatio,
                    lifetime = lifetime,
                    dismissOffset = dismissOffset,
                    image = transformState,
                    dismiss = latestOnDismiss,
                    blocked = latestOnPagingBlocked,
                    currentlyActive = latestActive,
                    scope = gestureScope,
                    motionEnabled = latestAnimationsEnabled,
                ),
            )
            .pointerInput(
                active, aspectRatio, viewport,
                block = ZoomGestureHandler(
                    active = active,
                    aspectRatio = aspectRatio,
                    image = transformState,
                    viewport = viewportState,
                    lifetime = lifetime,
                    blocked = latestOnPagingBlocked,
                    currentlyActive = latestActive,
                ),
            )
        // Zoom is applied with graphicsLayer inside the clipped root box (which already
        // fills + clips to the pager area), so an over-scaled image is clipped to that area
        // and can never paint over a neighbouring pager page.
        Box(modifier = gestureModifier) {
            content(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = transform.scale
                        scaleY = transform.scale
                        translationX = transform.x
                        // The dismiss offset is added after zoom translation so a downward drag
                        // moves the image without altering the stored transform.
                        translationY = transform.y + dismissOffsetPx
                    },
            )
        }
        if (active) { Row(modifier = Modifier.align(Alignment.BottomEnd)) { TextButton(
            onClick = { toggle() },
            modifier = Modifier.sizeIn(minWidth = PulseMetrics.TOUCH_DP.dp, minHeight = PulseMetrics.TOUCH_DP.dp), enabled = aspectRatio > 0f,
        ) { Text(text = if (transform.scale > 1f) resetLabel else zoomLabel, color = Color.White) } } }
    }
}

/** Animates the downward-dismiss offset back to zero, or snaps it when motion is disabled. */
internal fun returnToRest(
    lifetime: ImageGestureLifetime,
    scope: CoroutineScope,
    motionEnabled: State<() -> Boolean>,
    dismissOffset: MutableState<Float>,
) {
    var dismissOffsetPx by dismissOffset
    lifetime.settle?.cancel()
    // Snaps instead of animating when the caller, the system animator setting or an
    // already-zero offset makes motion pointless, so reduced-motion users never see the return
    // slide.
    if (!motionEnabled.value() || !ValueAnimator.areAnimatorsEnabled() || dismissOffsetPx == 0f) {
        dismissOffsetPx = 0f
        return
    }
    lifetime.settle = scope.launch {
        animate(dismissOffsetPx, 0f, animationSpec = tween(180, easing = FastOutSlowInEasing)) { value, _ ->
            if (!motionEnabled.value() || !ValueAnimator.areAnimatorsEnabled()) {
                dismissOffsetPx = 0f
                throw CancellationException("Media return motion disabled")
            }
            dismissOffsetPx = value
        }
    }
}

internal fun updateImage(
    image: MutableState<MediaImageTransform>,
    next: MediaImageTransform,
    lifetime: ImageGestureLifetime,
    blocked: State<(Boolean) -> Unit>,
    currentlyActive: State<Boolean>,
) {
    image.value = next
    // Guarded by attachment so a transform arriving after disposal cannot re-block paging once
    // onDispose has released it; an inactive page always reports false.
    if (lifetime.attached) blocked.value(currentlyActive.value && next.scale > 1f)
}

internal fun zoomed(transform: MediaImageTransform, centroid: Offset, viewport: IntSize, aspectRatio: Float): MediaImageTransform =
    // Dividing by the current scale makes the result land at 2.5x from any starting scale,
    // e.g. 1.25 gives a zoom factor of 2; pan is zero so only the centroid anchors it.
    transform.transform(
        zoom = 2.5f / transform.scale, panX = 0f, panY = 0f, focusX = centroid.x,
        focusY = centroid.y, width = viewport.width.toFloat(), height = viewport.height.toFloat(),
        aspectRatio = aspectRatio,
    )

/** Zooms to 2.5x around [tap] (measured from the centre), or back to 1x from any zoom. */
internal fun toggle(
    image: MutableState<MediaImageTransform>,
    aspectRatio: Float,
    viewport: State<IntSize>,
    lifetime: ImageGestureLifetime,
    blocked: State<(Boolean) -> Unit>,
    currentlyActive: State<Boolean>,
    tap: Offset,
) {
    // Any zoom past 1x toggles straight back to the identity transform rather than stepping
    // down.
    val next = if (image.value.scale > 1f) MediaImageTransform() else zoomed(image.value, tap, viewport.value, aspectRatio)
    updateImage(image, next, lifetime, blocked, currentlyActive)
}
