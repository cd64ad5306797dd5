package com.dalrivo

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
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
 * neither Test nor Tests, so the test command leaves it out. Each line added to the file -Dinput
 * names is typed into the message box and sent, as a user would.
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
            val messageInput = activity.findViewById<EditText>(R.id.messageInput)
            val sendButton = activity.findViewById<Button>(R.id.sendButton)
            val input = System.getProperty("input")?.let { File(it) }
            var typedLines = 0
            println(activity.findViewById<TextView>(R.id.myDeviceInfo).text)
            var shownLines = 0
            var shownStatus = ""
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                input?.takeIf { it.exists() }?.readLines()?.drop(typedLines)?.forEach { line ->
                    typedLines++
                    messageInput.setText(line)
                    sendButton.performClick()
                }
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
