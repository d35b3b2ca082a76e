package com.brirorel

import android.os.Looper
import com.brirorel.ui.activities.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, as Android does: the App from the manifest, then
 * MainActivity, whose main looper runs for ten seconds against the chat server. Not in the default
 * test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Application: ${activity.application.javaClass.name}")
        var shown = ""
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val now = "${activity.fragment?.javaClass?.simpleName}, " +
                    activity.findViewById<android.widget.TextView>(R.id.text_online_number)?.text
            if (now != shown) println("MainActivity shows: $now")
            shown = now
        }
    }
}
