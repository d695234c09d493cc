/*
 * Stores a chat wallpaper choice in private shared preferences and imports photos as 720x1280 JPEG
 * files in an app-private directory. importPhoto copies a content Uri to a temporary file, decodes
 * it downsampled, applies its EXIF orientation, then center-crops and scales it before returning a
 * random id that names the saved file. A caller stores that id in a choice's photo field through
 * save. bitmap loads the file back for a photo choice, and prune deletes day-old files other than
 * the one read() currently names. Choices pass through bounded() both when read and when written.
 */
package com.belmeza.messenger.ui.theme

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class WallpaperStore(context: Context) {
    private val application = context.applicationContext
    val preferences: SharedPreferences = application.getSharedPreferences(
        "chat_wallpaper_v1",
        Context.MODE_PRIVATE
    )
    /**
     * A getter, so each access builds a fresh File and nothing is cached.
     */
    private val directory get() = File(application.filesDir, "chat-wallpapers")

    fun read(): WallpaperChoice {
        return WallpaperChoice(
            preferences.getString("kind", "default").orEmpty(),
            preferences.getInt("color", 0xFF385362.toInt()),
            preferences.getString("photo", "").orEmpty(),
            preferences.getInt("intensity", 35),
            preferences.getBoolean("blur", false),
            preferences.getBoolean("motion", false)
        ).bounded()
    }

    fun save(choice: WallpaperChoice): Boolean {
        val bounded = choice.bounded()
        // commit writes synchronously and returns whether the write succeeded, which becomes the
        // result.
        return preferences.edit()
            .putString("kind", bounded.kind)
            .putInt("color", bounded.color)
            .putString("photo", bounded.photo)
            .putInt("intensity", bounded.intensity)
            .putBoolean("blur", bounded.blur)
            .putBoolean("motion", bounded.motion)
            .commit()
    }

    /**
     * Any failed require or check throws, and the outer finally still deletes the copied source
     * and recycles every bitmap created so far.
     */
    fun importPhoto(uri: Uri): String {
        directory.mkdirs()
        val raw = File.createTempFile("source-", ".tmp", directory)
        var decoded: Bitmap? = null
        var rotated: Bitmap? = null
        var cropped: Bitmap? = null
        try {
            val opened = requireNotNull(application.contentResolver.openInputStream(uri))
            opened.use { input ->
                FileOutputStream(raw).use { output ->
                    val buffer = ByteArray(16_384)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Rejects sources over 20 MiB while copying, without waiting for the whole
                        // stream.
                        require(total <= 20L * 1024L * 1024L)
                        output.write(buffer, 0, read)
                    }
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(raw.path, bounds)
            // A file that cannot be decoded leaves the bounds at zero or negative, so it fails
            // here before any full decode.
            require(bounds.outWidth in 1..32_768 && bounds.outHeight in 1..32_768)
            // Double the sample size until the decoded pixel count fits the budget.
            var sample = 1
            // For a 4000x3000 source, sample 1 gives 12,000,000 pixels and sample 2 gives
            // 3,000,000, both over budget; sample 4 gives 750,000, so the loop stops at 4.
            while (bounds.outWidth.toLong() / sample * (bounds.outHeight / sample) > 2_000_000L) {
                sample *= 2
            }
            decoded = requireNotNull(
                BitmapFactory.decodeFile(
                    raw.path,
                    BitmapFactory.Options().apply { inSampleSize = sample }
                )
            )
            // Rechecks the pixel count of the bitmap actually decoded, against a slightly looser
            // limit.
            require(decoded.width.toLong() * decoded.height <= 2_100_000L)
            val rotation = try {
                ExifInterface(raw.path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } catch (_: Throwable) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val matrix = Matrix()
            when (rotation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            }
            // Normal and unrecognized orientations leave the matrix as identity, so the decoded
            // bitmap is used without a copy.
            val oriented = if (matrix.isIdentity) {
                decoded
            } else {
                Bitmap.createBitmap(
                    decoded,
                    0,
                    0,
                    decoded.width,
                    decoded.height,
                    matrix,
                    true
                ).also { rotated = it }
            }
            cropped = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
            // Scales the centered region into the whole 720x1280 canvas, with filtering applied
            // during scaling.
            Canvas(cropped).drawBitmap(
                oriented,
                centeredCrop(oriented.width, oriented.height),
                Rect(0, 0, 720, 1280),
                Paint(Paint.FILTER_BITMAP_FLAG)
            )
            val id = UUID.randomUUID().toString()
            val temporary = File(directory, "$id.tmp")
            try {
                FileOutputStream(temporary).use {
                    check(cropped.compress(Bitmap.CompressFormat.JPEG, 88, it))
                }
                // The JPEG gets its final name only after a complete write, so bitmap never sees a
                // partial file.
                check(temporary.renameTo(File(directory, "$id.jpg")))
            } finally {
                // After a successful rename this deletes nothing. After a failure it removes the
                // partial file.
                temporary.delete()
            }
            return id
        } finally {
            raw.delete()
            // The identity check avoids recycling the same bitmap twice.
            rotated?.takeIf { it !== decoded }?.recycle()
            decoded?.recycle()
            cropped?.recycle()
        }
    }

    fun bitmap(choice: WallpaperChoice): Bitmap? {
        val normalized = choice.bounded()
        if (normalized.kind != "photo" || normalized.photo.isBlank()) return null
        val file = File(directory, "${normalized.photo}.jpg")
        // Rejects files over 4 MiB before decoding them.
        if (!file.isFile || file.length() > 4L * 1024L * 1024L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // Only files with importPhoto's exact output size are accepted.
        if (bounds.outWidth != 720 || bounds.outHeight != 1280) return null
        // Blur decodes at one sixteenth of each dimension, giving 45x80, and leaves the upscaling
        // to the caller.
        val sample = if (normalized.blur) 16 else 1
        return BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    fun prune() {
        val active = read().photo
        // The cutoff is 24 hours before now. Leftover .tmp files older than that are removed as
        // well.
        val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L
        directory.listFiles().orEmpty()
            .filter { it.name != "$active.jpg" && it.lastModified() < cutoff }
            .forEach { it.delete() }
    }

    companion object
    {
        // Largest centered region of the source with the 720x1280 aspect ratio.
        fun centeredCrop(width: Int, height: Int): Rect {
            // For 1000x1000, cropWidth is min(1000, 562) = 562 and cropHeight is min(1000, 1777) =
            // 1000, which gives Rect(219, 0, 781, 1000).
            require(width > 0 && height > 0)
            // Long arithmetic keeps the products from overflowing, and coerceAtLeast keeps very
            // thin sources at least one pixel wide.
            val cropWidth = minOf(width, (height * 720L / 1_280L).toInt().coerceAtLeast(1))
            val cropHeight = minOf(height, (width * 1_280L / 720L).toInt().coerceAtLeast(1))
            return Rect(
                (width - cropWidth) / 2,
                (height - cropHeight) / 2,
                (width + cropWidth) / 2,
                (height + cropHeight) / 2
            )
        }
    }
}
