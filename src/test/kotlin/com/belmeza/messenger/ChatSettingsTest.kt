/*
 * Checks that each chat appearance setting chosen in Settings reaches the chat screen's views and
 * survives a restart. Each test seeds a one-message chat, starts the app, and changes a setting
 * through chatSetting. It then runs its check twice, the second time after TestApp.restart(). The
 * checks read concrete drawables and sizes off views reached from openAnn's timeline. Its parent
 * is the wallpaper frame, and the parent above that is the screen carrying the theme colour.
 */
package com.belmeza.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.SeekBar
import com.belmeza.messenger.Accounts.Peer
import com.belmeza.messenger.Accounts.signIn
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ViewFinder.click
import com.belmeza.messenger.ViewFinder.find
import com.belmeza.messenger.ViewFinder.waitFor
import com.belmeza.messenger.ui.chat.ChatGrouping
import com.belmeza.messenger.ui.chat.GroupPosition
import com.belmeza.messenger.ui.theme.CustomWallpaperDrawable
import com.belmeza.messenger.ui.theme.PulsePalette
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 15's jobs from the app's start: each chat setting reaches the chat screen and outlives a restart. */
@RunWith(AppHostRunner::class)
class ChatSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)

    /** Ann's chat with me holding "hello", the app started afresh. */
    private fun startWithAnnsChat(): MainActivity {
        val me = signIn()
        // One message from the peer gives each test a bubble to inspect.
        Peer("Ann").apply { send(direct(me), "hello") }
        // Waiting for the message shows the first sync ran before any setting changes.
        return TestApp.start().also { waitFor("hello") }
    }

    /**
     * The path is Settings, then the chat appearance section, then the item named by the string
     * resource.
     */
    private fun chatSetting(item: Int) {
        clickText(text(R.string.settings))
        clickText(text(R.string.settings_chat_appearance))
        click(text(item))
    }

    /** Opens Ann's chat from the Chats tab; its timeline. */
    private fun openAnn(): View {
        clickText(text(R.string.chats))
        click("Ann")
        ComposeFinder.waitFor("the chat") { ViewFinder.views().any { it.id == R.id.chat_message_scroll && it.isShown } }
        // The wait above makes sure a shown timeline exists, so last() finds one; if several
        // match, the last is taken.
        return ViewFinder.views().last { it.id == R.id.chat_message_scroll && it.isShown }
    }

    /**
     * Sliders are told apart only by content description, and the last shown match is used.
     */
    private fun slider(label: Int) = ViewFinder.views().filterIsInstance<SeekBar>().last { it.isShown && it.contentDescription == text(label) }

    @Test
    fun darkThemeReachesTheChatScreen() {
        startWithAnnsChat()
        chatSetting(R.string.app_theme)
        click(text(R.string.theme_dark))
        ComposeFinder.waitForText(text(R.string.chats))
        // The first round checks the live change and the second checks the setting reloaded after
        // a restart.
        repeat(2) {
            if (it > 0) TestApp.restart()
            val chat = openAnn().parent.parent as View
            // The screen background must be a ColorDrawable equal to the dark palette's
            // background; any other drawable type fails the cast.
            assertEquals(PulsePalette.dark.background, (chat.background as ColorDrawable).color)
        }
    }

    @Test
    fun textSizeAndRadiusReachTheMessages() {
        startWithAnnsChat()
        chatSetting(R.string.appearance_title)
        // The assertions below read these values as 20 sp text and a 28 corner radius.
        slider(R.string.appearance_text_size).progress = 20
        slider(R.string.appearance_radius).progress = 28
        click(text(R.string.appearance_apply))
        repeat(2) {
            if (it > 0) {
                TestApp.restart()
                waitFor("hello")
            }
            openAnn()
            waitFor("hello")
            val body = find("hello")!!
            // 20 sp converted with the display metrics must equal the body's text size in pixels,
            // within 0.01.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, app.resources.displayMetrics), body.textSize, 0.01f)
            // The expected corners are a lone message (GroupPosition.SINGLE) at radius 28, scaled
            // by screen density; the bubble's GradientDrawable must carry the same radii.
            val radii = ChatGrouping.corners(GroupPosition.SINGLE, false, 28f).physicalRadii(app.resources.displayMetrics.density, false)
            assertArrayEquals(radii, ((body.parent as View).background as GradientDrawable).cornerRadii, 0.01f)
        }
    }

    @Test
    fun pickedPhotoBecomesTheChatWallpaper() {
        val activity = startWithAnnsChat()
        chatSetting(R.string.wallpaper_title)
        // Answers the activity that the photo button started with RESULT_OK and the file's Uri, as
        // a picker would.
        fun pick(file: File) {
            click(text(R.string.wallpaper_photo))
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A text file is offered first and must be refused with the import error toast.
        pick(File(app.filesDir, "note.txt").apply { writeText("no image") })
        ComposeFinder.waitForToast(text(R.string.wallpaper_import_error))
        val photo = File(app.filesDir, "red.jpg")
        // A 900 × 1600 pure red JPEG at quality 95 gives a known colour to look for.
        Bitmap.createBitmap(900, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 95, photo.outputStream())
        pick(photo)
        waitFor(text(R.string.wallpaper_center_crop))
        // With intensity at 0, the centre pixel is expected to stay close to pure red, as checked
        // below.
        slider(R.string.wallpaper_intensity).progress = 0
        click(text(R.string.save))
        repeat(2) {
            if (it > 0) {
                TestApp.restart()
                waitFor("hello")
            }
            val frame = openAnn().parent as View
            ComposeFinder.waitFor("the photo drawn") {
                // Draws the frame's wallpaper into a bitmap of the frame's size and tests the
                // centre pixel. The > 230 and < 30 bounds allow for JPEG shifting the red. Any
                // other background type leaves the bitmap blank, so the check fails.
                val drawn = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
                (frame.background as? CustomWallpaperDrawable)?.draw(Canvas(drawn))
                drawn.getPixel(frame.width / 2, frame.height / 2).let { Color.red(it) > 230 && Color.green(it) < 30 && Color.blue(it) < 30 }
            }
        }
    }
}
