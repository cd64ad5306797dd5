package com.dalrivo

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): runs MainActivity as the launcher starts it, under Robolectric with
 * the app's own manifest and resources, for -Dseconds seconds with its main looper serviced, and
 * prints the screen's new message lines and each new status to standard output. Its name ends in
 * neither Test nor Tests, so the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toLong()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val messages = activity.findViewById<ListView>(R.id.messageListView).adapter
            val status = activity.findViewById<TextView>(R.id.statusText)
            println(activity.findViewById<TextView>(R.id.myDeviceInfo).text)
            var shownLines = 0
            var shownStatus = ""
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // A channel switch reloads the list, which then is printed again from its top
                if (messages.count < shownLines) shownLines = 0
                while (shownLines < messages.count) println(messages.getItem(shownLines++))
                if (status.text.toString() != shownStatus) {
                    shownStatus = status.text.toString()
                    println("[estado] $shownStatus")
                }
                System.out.flush()
                Thread.sleep(100)
            }
        }
    }
}
