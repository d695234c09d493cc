/*
 * Shows a list of chat media items in a full-screen dialog. The dialog has a swipeable pager, a
 * top bar with the title, a save action and a position counter, and a bottom strip of thumbnails.
 * MediaGalleryDialog hosts GalleryScreen in a ComposeView and holds a preview-cache lease while
 * the dialog is shown, releasing it on dismissal or when showing fails. GalleryScreen keeps one
 * load state per event id in a snapshot map that both the pages and the thumbnail strip read.
 * ensureLoaded fills that map for the current page and its two neighbours, with a process-wide
 * limit of two loads at a time. Each page shows a spinner, an error with retry, a video player or
 * a zoomable image, depending on its state.
 */
package com.belmeza.messenger.ui.media

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import coil3.compose.AsyncImage
import com.belmeza.messenger.R
import com.belmeza.messenger.ui.settings.CaptureProtection
import com.belmeza.messenger.ui.settings.cache.MediaCacheLeases
import com.belmeza.messenger.ui.theme.PulseMetrics
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Shows a full-screen media gallery over [activity].
 */
class MediaGalleryDialog(
  private val activity: ComponentActivity,
  private val items: List<MediaGalleryItem>,
  private val initialIndex: Int,
  private val loadMedia: suspend (MediaGalleryItem) -> File,
  private val onSave: (MediaGalleryItem) -> Unit,
  private val onError: (MediaGalleryItem, Throwable) -> Unit,
  private val animationsEnabled: () -> Boolean = { true },
) {
  // The dialog and its ComposeView are created once per MediaGalleryDialog, so each instance backs
  // a single show(). The view's composition is disposed when the dialog is dismissed.
  private val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
  private val composeView = ComposeView(activity)

  fun show() {
    // An empty list throws before any lease is acquired. GalleryScreen reads items[currentPage],
    // and coerceIn needs a non-empty range.
    check(items.isNotEmpty())
    // This dialog owns the lease on the attachment-previews cache directory. The dismiss listener
    // closes it, or the catch block below closes it if showing fails.
    val previewLease = MediaCacheLeases.acquire(File(activity.cacheDir, "attachment-previews"))
    try {
      // Compose looks up these owners in the view tree, and a plain Dialog window does not supply
      // them, so the activity's owners are attached to the ComposeView.
      composeView.setViewTreeLifecycleOwner(activity)
      composeView.setViewTreeViewModelStoreOwner(activity)
      composeView.setViewTreeSavedStateRegistryOwner(activity)
      // The wrapped loader waits for the lease on an IO thread. ensureLoaded calls it inside its
      // permit, so this wait occupies one of the two shared load slots.
      composeView.setContent {
        // Out-of-range start indexes are clamped. With 5 items, initialIndex 9 opens page 4 and -1
        // opens page 0.
        GalleryScreen(
          items = items,
          initialIndex = initialIndex.coerceIn(items.indices),
          loadMedia = { item ->
            // The preview cache lease must be ready before the item is loaded.
            withContext(Dispatchers.IO) { previewLease.awaitReady() }
            loadMedia(item)
          },
          onDismiss = dialog::dismiss,
          onSave = onSave,
          onError = onError,
          animationsEnabled = animationsEnabled,
        )
      }
      // Window features must be requested before content is set on the window, so this call comes
      // before setContentView.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
      dialog.setContentView(composeView)
      // Disposal runs first and the lease is closed in finally, so an exception while disposing
      // still releases the lease.
      dialog.setOnDismissListener {
        try {
          composeView.disposeComposition()
        } finally {
          previewLease.close()
        }
      }
      CaptureProtection.dialog(dialog, activity.window)
      dialog.show()
      // Background, size and edge-to-edge layout are applied once the window is shown. Because
      // decor does not fit system windows, content draws under the system bars, and the gallery
      // bars add their own status and navigation bar padding.
      dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
        setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        WindowCompat.setDecorFitsSystemWindows(this, false)
      }
    } catch (t: Throwable) {
      // Showing failed: release the composition and the cache lease.
      composeView.disposeComposition()
      previewLease.close()
      // The error is rethrown after cleanup, so the caller still sees why show() failed.
      throw t
    }
  }
}

// Limits how many media files are loaded at the same time.
private val mediaLoadSlots = Semaphore(2)

/**
 * Owns the pager position, the per-event-id load states and the paging locks. It starts loads
 * around the current page and lays out the pager with the top bar and thumbnail strip drawn over
 * it.
 */
@Composable
fun GalleryScreen(
    items: List<MediaGalleryItem>,
    initialIndex: Int,
    loadMedia: suspend (MediaGalleryItem) -> File,
    onDismiss: () -> Unit,
    onSave: (MediaGalleryItem) -> Unit,
    onError: (MediaGalleryItem, Throwable) -> Unit,
    animationsEnabled: () -> Boolean
) {
    // pageCount reads items.size on demand. initialIndex must already lie in items.indices, which
    // show() guarantees.
    val pagerState = rememberPagerState(
        initialPage = initialIndex,
        pageCount = { items.size }
    )
    // Keyed by eventId, and an absent key means the item was never requested. Event ids must be
    // unique, since they also key the pager and thumbnail items.
    val loadStates = remember { mutableStateMapOf<String, MediaLoadState>() }
    // Holds true while the page for that event id has asked to block paging. Only the current
    // item's entry decides whether swiping is enabled.
    val imagePagingLocks = remember { mutableStateMapOf<String, Boolean>() }
    val scope = rememberCoroutineScope()
    // The local wrapper always passes retry = false, so items already Loading, Ready or Failed are
    // skipped.
    suspend fun ensureLoaded(index: Int) = ensureLoaded(items, loadStates, onError, loadMedia, index, false)

    // Reruns on every page change and cancels the previous run. Loads are sequential, so a
    // neighbour starts only after the current page finishes. On page 0 of 3, it loads 0, ignores
    // -1 as out of range, then loads 1.
    LaunchedEffect(pagerState.currentPage) {
        ensureLoaded(pagerState.currentPage)
        ensureLoaded(pagerState.currentPage - 1)
        ensureLoaded(pagerState.currentPage + 1)
    }

    // Recomputed on each page change, it drives the top bar, Save and the paging lock check.
    val current = items[pagerState.currentPage]
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The 76dp top and 104dp bottom padding keep pages clear of the overlaid bars. One extra
        // page per side stays composed, matching the neighbours preloaded above.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(top = 76.dp, bottom = 104.dp),
            beyondViewportPageCount = 1,
            userScrollEnabled = imagePagingLocks[current.eventId] != true,
            key = { items[it].eventId }
        ) { page ->
            val item = items[page]
            // A missing entry renders as Loading, so a page composed before its load starts still
            // shows the spinner.
            val state = loadStates[item.eventId] ?: MediaLoadState.Loading
            // Only the current page is active, which is what lets a video page build a player.
            val active = pagerState.currentPage == page
            // Retry, errors and paging locks are bound to this page's own index and event id, not
            // to whichever page is current.
            MediaPage(
                item = item,
                state = state,
                active = active,
                onRetry = { scope.launch { ensurePageLoaded(page, items, loadStates, onError, loadMedia) } },
                onError = { error -> onError(items[page], error) },
                onPagingBlocked = { locked -> imagePagingLocks[item.eventId] = locked },
                onDismiss = onDismiss,
                animationsEnabled = animationsEnabled
            )
        }

        // Save always acts on the current page's item.
        GalleryTopBar(
            item = current,
            index = pagerState.currentPage,
            count = items.size,
            onBack = onDismiss,
            onSave = { onSave(current) },
            modifier = Modifier.align(Alignment.TopCenter)
        )
        // A tapped thumbnail scrolls the pager in a new coroutine. The page-change effect above
        // then loads around the new page.
        ThumbnailStrip(
            items = items,
            selectedIndex = pagerState.currentPage,
            states = loadStates,
            onSelect = { index ->
                scope.launch { scrollToGalleryPage(animationsEnabled, pagerState, index) }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .testTag("gallery-thumbnails")
        )
    }
}

/**
 * Loads one item into loadStates unless it is already tracked. It marks the item Loading before
 * its first suspension, so an overlapping call without retry sees the entry and returns.
 */
internal suspend fun ensureLoaded(
    items: List<MediaGalleryItem>,
    loadStates: SnapshotStateMap<String, MediaLoadState>,
    onError: (MediaGalleryItem, Throwable) -> Unit,
    loadMedia: suspend (MediaGalleryItem) -> File,
    index: Int,
    retry: Boolean,
) {
    // Out-of-range indexes, such as the neighbours of the first and last pages, do nothing.
    if (index !in items.indices) return
    val item = items[index]
    // Without retry, any existing entry stops a reload, including Failed. A failed item reloads
    // only through a retry call.
    if (!retry && loadStates[item.eventId] != null) return
    loadStates[item.eventId] = MediaLoadState.Loading
    try {
        // The load runs on IO and waits there for one of two process-wide permits. A third
        // concurrent load suspends until one of the first two finishes.
        val file = withContext(Dispatchers.IO) {
            mediaLoadSlots.withPermit { loadMedia(item) }
        }
        loadStates[item.eventId] = MediaLoadState.Ready(file)
    } catch (error: CancellationException) {
        loadStates.remove(item.eventId)
        throw error
    } catch (error: Exception) {
        onError(item, error)
        loadStates[item.eventId] = MediaLoadState.Failed(error)
    }
}

/**
 * Switches a page between loading, error and ready content. Ready items go to the video page or
 * the zoomable image depending on isVideo.
 */
@Composable
private fun MediaPage(
    item: MediaGalleryItem,
    state: MediaLoadState,
    active: Boolean,
    onRetry: () -> Unit,
    onError: (Throwable) -> Unit,
    onPagingBlocked: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    animationsEnabled: () -> Boolean
) {
    // With no transitions, state changes swap content immediately. The key depends only on the
    // state kind, so a Ready with a different file reuses the ready slot instead of swapping it.
    AnimatedContent(
        targetState = state,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = { EnterTransition.None togetherWith ExitTransition.None },
        contentKey = {
            when (it) {
                MediaLoadState.Loading -> "loading"
                is MediaLoadState.Ready -> "ready"
                is MediaLoadState.Failed -> "failed"
            }
        }
    ) { loadState ->
        when (loadState) {
            MediaLoadState.Loading -> LoadingPage(item.thumbnail)
            is MediaLoadState.Failed -> ErrorPage(onRetry)
            is MediaLoadState.Ready -> {
                if (item.isVideo) {
                    VideoPage(item, loadState.file, active, onError)
                } else {
                    ZoomableMediaImage(
                        file = loadState.file,
                        description = item.fileName,
                        active = active,
                        onPagingBlocked = onPagingBlocked,
                        onDismiss = onDismiss,
                        animationsEnabled = animationsEnabled
                    )
                }
            }
        }
    }
}

/**
 * Shows the thumbnail at 55% opacity behind a spinner, or only the spinner when there is no
 * thumbnail.
 */
@Composable
private fun LoadingPage(thumbnail: ByteArray?) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        if (thumbnail != null) {
            AsyncImage(
                model = thumbnail,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer(alpha = 0.55f),
                contentScale = ContentScale.Fit
            )
        }
        CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp)
    }
}

/**
 * Shows the load error text with a Retry button. It serves both failed loads and failed playback.
 */
@Composable
private fun ErrorPage(onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.media_image_load_error),
            color = Color.White,
            fontSize = 15.sp
        )
        Spacer(modifier = Modifier.height(14.dp))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4D8EF7))) {
            Text(stringResource(R.string.retry), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows a thumbnail for an inactive video page, and a player or a playback error for the active
 * one.
 */
@Composable
private fun VideoPage(
    item: MediaGalleryItem,
    file: File,
    active: Boolean,
    onError: (Throwable) -> Unit
) {
    // The error flag resets when the event id or the file changes.
    var error by remember(item.eventId, file) { mutableStateOf(false) }
    // Inactive pages show only the thumbnail, so a player exists only for the current page.
    // Leaving the page removes VideoPlayerPage from composition.
    if (!active) {
        AsyncImage(
            model = item.thumbnail,
            contentDescription = item.fileName,
            modifier = Modifier.fillMaxSize()
        )
    } else if (error) {
        // Clearing the flag composes VideoPlayerPage again from scratch. Its remembered player
        // left composition, so a fresh player is built.
        ErrorPage(onRetry = { error = false })
    } else {
        VideoPlayerPage(
            item = item,
            file = file,
            active = active,
            onError = {
                error = true
                onError(it)
            }
        )
    }
}

/**
 * Builds an ExoPlayer for the local file, binds it to the lifecycle while composed, and shows a
 * speed button above the player view.
 */
@Composable
private fun VideoPlayerPage(
    item: MediaGalleryItem,
    file: File,
    active: Boolean,
    onError: (Throwable) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The listener is created once per player, so it reads onError through this state to call the
    // newest callback.
    val onErrorState = rememberUpdatedState(onError)
    // Speed starts at 1x for each event id.
    var speed by remember(item.eventId) { mutableStateOf(1f) }
    // A new player is built per event id and file pair. It plays the file's URI with the item's
    // mime type.
    val player = remember(item.eventId, file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(
                MediaItem.Builder()
                    .setUri(file.toURI().toString())
                    .setMimeType(item.mimeType)
                    .build()
            )
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) = onErrorState.value(error)
                // Keeps the label in step with any speed change the player reports, not only
                // changes from the button.
                override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
                    speed = parameters.speed
                }
            })
        }
    }

    // Playback state is rebuilt together with the player, tying stored positions to this event id.
    val playbackState = remember(player) { VideoPlaybackState(player, item.eventId, VideoPositionStore(context)) }

    // Reruns when the player or lifecycle owner changes. Lifecycle binding is set up before
    // prepare(). active is always true here because VideoPage composes this only for the active
    // page.
    DisposableEffect(player, lifecycleOwner) {
        val unbind = bindGalleryPlayerLifecycle(player, lifecycleOwner.lifecycle, active)

        player.prepare()

        VideoPlayerDisposable(unbind, playbackState, player)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Cycles to the next entry of SPEEDS, wrapping from the last entry to the first. A speed
        // not in the list gives indexOf -1, so it moves to the first entry.
        Button(
            onClick = {
                val speeds = VideoPlaybackState.SPEEDS
                speed = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
                playbackState.setSpeed(speed)
            },
            modifier = Modifier.align(Alignment.End)
        ) {
            // Shows the float as text, so 1f appears as 1.0.
            Text(text = stringResource(R.string.video_playback_speed, speed.toString()))
        }
        // The factory builds the PlayerView once, and update reattaches it whenever a new player
        // is remembered.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    setBackgroundColor(0xFF000000.toInt())
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    useController = true
                    controllerAutoShow = true
                    // Controls show automatically and hide after 2800 ms without interaction.
                    controllerShowTimeoutMs = 2800
                    setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
                    this.player = player
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            update = { it.player = player }
        )
    }
}

/**
 * Draws the back button, file name, subtitle, Save action and a one-based position counter over
 * the top of the pager.
 */
@Composable
private fun GalleryTopBar(
    item: MediaGalleryItem,
    index: Int,
    count: Int,
    onBack: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The gradient fades from near-opaque black to transparent. statusBarsPadding is needed
    // because the window draws behind the status bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.88f), Color.Black.copy(alpha = 0.58f), Color.Transparent)
                )
            )
            .statusBarsPadding()
            .padding(horizontal = 6.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = onBack, modifier = Modifier.size(PulseMetrics.TOUCH_DP.dp), content = MediaGalleryButtonContent.backIcon)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.fileName,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = item.subtitle, color = Color(0xFFB8C0CC), fontSize = 12.sp)
            }
            Text(
                text = stringResource(R.string.save),
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onSave)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = Color(0xFF78AFFF),
                fontSize = 14.sp
            )
        }
        // The counter is one-based, so index 2 of 7 shows 3 and 7.
        Text(
            text = stringResource(R.string.media_image_count, index + 1, count),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws one 56dp tile per item. The selected tile is dimmed less, and tiles show a small spinner
 * while loading.
 */
@Composable
private fun ThumbnailStrip(
    items: List<MediaGalleryItem>,
    selectedIndex: Int,
    states: Map<String, MediaLoadState>,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.80f),
                        Color.Black
                    )
                )
            )
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        itemsIndexed(items, key = { _, item -> item.eventId }) { index, item ->
            val selected = index == selectedIndex
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onSelect(index) },
                contentAlignment = Alignment.Center
            ) {
                // The selected tile is drawn at full opacity and the others at 60%.
                AsyncImage(
                    model = item.thumbnail,
                    contentDescription = item.fileName,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(alpha = if (selected) 1f else 0.6f),
                    contentScale = ContentScale.Crop
                )
                // The spinner shows only for entries explicitly Loading. Items never requested
                // have no entry and show none, unlike the pager, which treats an absent entry as
                // Loading.
                if (states[item.eventId] == MediaLoadState.Loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }
}
