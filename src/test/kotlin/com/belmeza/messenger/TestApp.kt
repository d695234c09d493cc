package com.belmeza.messenger

import android.content.Intent
import com.belmeza.messenger.ComposeFinder.clickText
import com.belmeza.messenger.ComposeFinder.typeInto
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment

/** Drives the app as its user does, from the start. */
object TestApp {
    val app get() = RuntimeEnvironment.getApplication()
    fun text(id: Int): String = app.getString(id)

    /**
     * Controllers are kept so that leave, comeBack and deliver act on the latest activity and
     * close can destroy them all.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app; with [intent], as that intent (a tapped notification's) starts it. */
    fun start(intent: Intent? = null): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += controller
        // Idling lets the first screen compose before the caller looks at it.
        return controller.get().also { ComposeFinder.idle() }
    }

    /** Closes the app's activity, as its user leaving it, and starts it again. */
    fun restart(): MainActivity {
        close()
        return start()
    }

    /** The user leaves the app for another (stopped, not closed), and comes back to it. */
    fun leave() { started.last().pause().stop(); ComposeFinder.idle(1_000) }
    fun comeBack() { started.last().restart().resume(); ComposeFinder.idle() }

    /** An intent for the running activity, as a notification's tap delivers it to a single-top activity. */
    fun deliver(intent: Intent) { started.last().newIntent(intent); ComposeFinder.idle() }

    /** Closes every activity started, as the end of the app's process would (the host calls it after each test). */
    fun close() {
        // runCatching lets one controller that fails to close leave the others still closed.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    fun activate(name: String, invite: String) {
        typeInto(text(R.string.your_name), name)
        typeInto(text(R.string.access_token), invite)
        clickText(text(R.string.sign_in))
    }

    /** A new account through the welcome and activation screens, ending on the main screen. */
    fun signUp(name: String = "Bob", invite: String = "invite-$name"): MainActivity = start().also {
        clickText(text(R.string.continue_action))
        activate(name, invite)
        ComposeFinder.waitForText(text(R.string.contacts))
    }
}
