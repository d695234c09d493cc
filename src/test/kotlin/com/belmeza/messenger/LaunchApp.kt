package com.belmeza.messenger

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * Not a test: starts the app for a person (surefire's default includes skip it).
 * mvn -q test -Dtest=LaunchApp [-Dlaunch.seconds=3]: waits that long, writes target/launch.png (and
 * target/launch-1.png, ... for each dialog's window) and prints the texts on screen, Compose's and the Views'.
 * -Dlaunch.update=97/0.7.85 first publishes that version on the loopback update server (Updates).
 */
@RunWith(AppHostRunner::class)
class LaunchApp {
    @Test
    fun run() {
        // Split at "/" into version code and name; a value without "/" throws at the
        // destructuring.
        System.getProperty("launch.update")?.split("/")?.let { (code, name) -> Updates.publish(code.toInt(), name) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Real time passes while the looper idles, as in the tests' waits: the core's calls and fetches run meanwhile.
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "3").toLong() * 1000
        // Ticking instead of sleeping keeps the looper running, so the app's work goes on
        // meanwhile.
        while (System.currentTimeMillis() < end) ComposeFinder.tick()
        // One screenshot per window: the activity's, then each dialog's.
        ComposeFinder.windows().filter { it.width > 0 && it.height > 0 }.forEachIndexed { i, window ->
            val out = File(if (i == 0) "target/launch.png" else "target/launch-$i.png").absoluteFile
            ComposeFinder.screenshot(window, out)
            println("LAUNCH: screenshot $out")
        }
        // The "LAUNCH:" prefix picks these lines out of the test output.
        println("LAUNCH: texts ${ComposeFinder.texts() + ViewFinder.shownTexts()}")
    }
}
