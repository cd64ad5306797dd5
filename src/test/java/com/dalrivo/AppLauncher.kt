package com.dalrivo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): runs MainActivity as the launcher starts it, under Robolectric with
 * the app's own manifest and resources, for -Dseconds seconds with its main looper serviced, and
 * prints the screen's new message lines, each new status and each new neighbour list to standard
 * output. Its name ends in
 * neither Test nor Tests, so the test command leaves it out.
 *
 * Each line added to the file -Dinput names is used as a user would: "@id" taps the view of that
 * id (a switch toggles), "@id=text" types text into it, "@item N" picks item N of the open
 * dialog, "@ok" and "@cancel" press its buttons; any other line is typed into the message box and
 * sent. Each dialog that opens is printed with its title, message and items.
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
            val neighbours = activity.findViewById<ListView>(R.id.neighborListView).adapter
            val messageInput = activity.findViewById<EditText>(R.id.messageInput)
            val sendButton = activity.findViewById<Button>(R.id.sendButton)
            val input = System.getProperty("input")?.let { File(it) }
            var typedLines = 0
            println(activity.findViewById<TextView>(R.id.myDeviceInfo).text)
            var shownLines = 0
            var shownStatus = ""
            var shownNeighbours = listOf<Any>()
            var shownDialog: AlertDialog? = null
            fun printNewDialog() {
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
                if (dialog != null && dialog != shownDialog && dialog.isShowing) {
                    shownDialog = dialog
                    val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
                    val message = dialog.findViewById<TextView>(android.R.id.message)?.text
                    val items = dialog.listView?.adapter?.let { a -> (0 until a.count).map { "$it: ${a.getItem(it)}" } }
                    println("[diálogo] ${listOfNotNull(title, message, items).filter { it.toString().isNotEmpty() }.joinToString(" | ")}")
                }
            }
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                input?.takeIf { it.exists() }?.readLines()?.drop(typedLines)?.forEach { line ->
                    typedLines++
                    val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
                    val (name, text) = line.removePrefix("@").split("=", limit = 2).let { it[0] to it.getOrNull(1) }
                    val view = activity.findViewById<View?>(activity.resources.getIdentifier(name, "id", activity.packageName))
                    when {
                        !line.startsWith("@") -> {
                            messageInput.setText(line)
                            sendButton.performClick()
                        }
                        name.startsWith("item ") -> dialog?.listView?.performItemClick(null, name.removePrefix("item ").toInt(), 0)
                        name == "ok" -> dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                        name == "cancel" -> dialog?.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
                        text != null -> (view as? TextView)?.text = text
                        else -> view?.performClick()
                    }
                    shadowOf(Looper.getMainLooper()).idle()
                    printNewDialog()
                }
                printNewDialog()
                // A channel switch reloads the list, which then is printed again from its top
                if (messages.count < shownLines) shownLines = 0
                while (shownLines < messages.count) println(messages.getItem(shownLines++))
                if (status.text.toString() != shownStatus) {
                    shownStatus = status.text.toString()
                    println("[estado] $shownStatus")
                }
                val neighbourItems = (0 until neighbours.count).map { neighbours.getItem(it) }
                if (neighbourItems != shownNeighbours) {
                    shownNeighbours = neighbourItems
                    println("[vecinos] ${neighbourItems.joinToString(", ")}")
                }
                System.out.flush()
                Thread.sleep(100)
            }
        }
    }
}
