package com.belmeza.messenger

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * Not a test: starts the app for a person (surefire's default includes skip it).
 * mvn -q test -Dtest=LaunchApp [-Dlaunch.seconds=3]: writes target/launch.png and prints the texts on screen.
 * -Dlaunch.update=97/0.7.85 first publishes that version on the loopback update server (Updates).
 */
@RunWith(AppHostRunner::class)
class LaunchApp {
    @Test
    fun run() {
        System.getProperty("launch.update")?.split("/")?.let { (code, name) -> Updates.publish(code.toInt(), name) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ComposeFinder.idle(System.getProperty("launch.seconds", "3").toLong() * 1000)
        val out = File("target/launch.png").absoluteFile
        ComposeFinder.screenshot(controller.get().window.decorView, out)
        println("LAUNCH: screenshot $out")
        println("LAUNCH: texts ${ComposeFinder.texts()}")
    }
}
