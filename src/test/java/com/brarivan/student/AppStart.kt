package com.brarivan.student

import android.app.Notification
import android.app.NotificationManager

import java.io.File

import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as its host: it launches MainActivity, so the plugins are
 * registered as the app does it, then does what Dart and Android would do on each line of the file
 * that -Dstart names, and prints what comes back. It is not a test; the README tells its lines.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val driver = ServiceDriver()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        val shown = mutableSetOf<String>()
        var eventsShown = 0
        val saveLocations = linkedSetOf<File>()
        fun report() {
            while (eventsShown < driver.events.size) {
                val event = driver.events[eventsShown++]
                println("event ${event.status} ${event.progress} ${event.url} (queued: ${event.queueSize})")
            }
            for (notification in notifications.allNotifications) {
                val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                val line = "notification $title: ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
                if (shown.add(line)) println(line)
            }
        }

        for (line in File(System.getProperty("start")).readLines()) {
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "call" -> {
                    val answer = activity.call(words[1], words[2])
                    println("${words[1]} ${words[2]}: ${answer.kind} ${answer.value ?: ""} ${answer.message ?: ""}")
                }
                "download" -> {
                    driver.download(words[1], words[2], words[3])
                    saveLocations += File(words[2])
                }
                "cancel" -> driver.cancel(words[1])
            }
            report()
        }
        if (saveLocations.isNotEmpty()) driver.waitForStop(::report)
        report()
        for (file in saveLocations) {
            println("${file.path}: ${if (file.exists()) "${file.length()} bytes" else "not saved"}")
        }
    }
}

fun main() {
    val result = JUnitCore().run(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
