package com.belmeza.messenger.ui.media

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.belmeza.messenger.ui.settings.CaptureProtection
import com.belmeza.messenger.ui.settings.cache.MediaCacheLeases
import java.io.File
import kotlinx.coroutines.Dispatchers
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
  private val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
  private val composeView = ComposeView(activity)

  fun show() {
    // An empty list would make coerceIn fail on an empty range, so reject it before any lease is
    // taken.
    check(items.isNotEmpty())
    // Acquired outside the try, so the lease is released either by the dismiss listener or by the
    // failure path below.
    val previewLease = MediaCacheLeases.acquire(File(activity.cacheDir, "attachment-previews"))
    try {
      // The dialog window is not under the activity's view tree, so the ComposeView needs these
      // owners set by hand before composing.
      composeView.setViewTreeLifecycleOwner(activity)
      composeView.setViewTreeViewModelStoreOwner(activity)
      composeView.setViewTreeSavedStateRegistryOwner(activity)
      composeView.setContent {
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
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
      dialog.setContentView(composeView)
      // After a successful show, dismissal is the only place the lease is released. The finally
      // block keeps close() running even if disposal throws.
      dialog.setOnDismissListener {
        try {
          composeView.disposeComposition()
        } finally {
          previewLease.close()
        }
      }
      // Applied before show() so the window is protected from its first frame.
      CaptureProtection.dialog(dialog, activity.window)
      dialog.show()
      dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.BLACK))
        setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        WindowCompat.setDecorFitsSystemWindows(this, false)
      }
    } catch (t: Throwable) {
      // Showing failed: release the composition and the cache lease.
      composeView.disposeComposition()
      previewLease.close()
      // Rethrown so the caller sees the failure after cleanup.
      throw t
    }
  }
}
