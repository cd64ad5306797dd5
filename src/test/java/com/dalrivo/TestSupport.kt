package com.dalrivo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Helpers shared by the tests: the app started as the launcher starts it, its screen and dialogs,
// and peers that talk to its sockets on loopback.

/** Runs block on a started MainActivity, destroyed afterwards so its ports are freed. */
fun withApp(block: (MainActivity) -> Unit) {
    Robolectric.buildActivity(MainActivity::class.java).setup().use { block(it.get()) }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Services the main looper until condition holds; retry runs about every half second. */
fun waitFor(what: String, seconds: Int = 20, retry: () -> Unit = {}, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    var nextRetry = 0L
    while (true) {
        if (System.currentTimeMillis() >= nextRetry) {
            retry()
            nextRetry = System.currentTimeMillis() + 500
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

fun ListView.items(): List<String> = (0 until adapter.count).map { adapter.getItem(it).toString() }

fun MainActivity.messages(): List<String> = findViewById<ListView>(R.id.messageListView).items()

fun MainActivity.shows(text: String) = messages().any { it.contains(text) }

fun MainActivity.waitToShow(text: String, retry: () -> Unit = {}) =
    try {
        waitFor("\"$text\" on screen", retry = retry) { shows(text) }
    } catch (e: IllegalStateException) {
        throw IllegalStateException("${e.message}; the screen shows ${messages()}")
    }

/** Bytes that are the same on every run (java.util.Random: Kotlin's looks for Android's Build outside the sandbox). */
fun randomBytes(size: Int) = ByteArray(size).also { java.util.Random(size.toLong()).nextBytes(it) }

/** Picks an item of the menu button's dialog. */
fun MainActivity.menu(item: Int) {
    findViewById<FloatingActionButton>(R.id.fabMenu).performClick()
    latestDialog().clickItem(item)
}

/** Answers the picker that the app opened last, as the user picking what picked holds. */
fun MainActivity.answerPicker(picked: Intent) {
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
    idle()
}

/** This node as its own neighbour: what it sends a neighbour comes back through its own servers. */
fun MainActivity.befriendItself() {
    neighbors[nodeId] = MainActivity.NeighborInfo(nodeId, "127.0.0.1", "", System.currentTimeMillis())
}

/** The status code and body of a GET from this machine. */
fun httpGet(port: Int, path: String): Pair<Int, String> {
    val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    val code = connection.responseCode
    val body = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    connection.disconnect()
    return code to body
}

/** Sends one datagram to the app on loopback. */
fun udp(port: Int, msg: JSONObject) {
    val data = msg.toString().toByteArray()
    DatagramSocket().use { it.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), port)) }
}

/** A chat message as the wire format gives it. */
fun chat(msgId: String, content: String, hops: Int = 0, sender: String = "android_far00001", channel: String = "General") =
    JSONObject().put("type", "message").put("msg_id", msgId).put("sender", sender).put("channel", channel)
        .put("content", content).put("encrypted", false).put("hops", hops).put("timestamp", 1L)

/** Sends over UDP until the app shows expected: its UDP server may still be binding, and msg_id makes repeats harmless. */
fun MainActivity.deliver(msg: JSONObject, expected: String) = waitToShow(expected) { udp(Config.MESSAGE_PORT, msg) }

/** Announces a node at ip until the app lists it as a neighbour. */
fun announce(app: MainActivity, nodeId: String, ip: String) {
    val announce = JSONObject().put("type", "announce").put("node_id", nodeId).put("ip", ip).put("port", Config.MESSAGE_PORT)
    val list = app.findViewById<ListView>(R.id.neighborListView)
    waitFor("$nodeId in the neighbour list", retry = { udp(Config.DISCOVERY_PORT, announce) }) {
        list.items().contains("📡 $nodeId @ WiFi: $ip")
    }
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

fun AlertDialog.clickItem(position: Int) {
    listView.performItemClick(null, position, 0)
    idle()
}

fun AlertDialog.clickButton(which: Int) {
    getButton(which).performClick()
    idle()
}

fun AlertDialog.editText(): EditText = findAll(window!!.decorView).filterIsInstance<EditText>().first()

private fun findAll(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

/**
 * Another node at 127.0.0.2: it announces itself to the app and collects what the app sends it over
 * TCP. It holds the TCP message port there, so it must be made before the app starts.
 */
class Peer(val nodeId: String = "android_peer0001") : Closeable {
    private val server = ServerSocket(Config.MESSAGE_PORT, 50, InetAddress.getByName("127.0.0.2"))
    private val received = LinkedBlockingQueue<JSONObject>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try {
                    server.accept().use { received.add(JSONObject(it.getInputStream().bufferedReader().readText())) }
                } catch (e: Exception) {
                }
            }
        }
    }

    fun announceTo(app: MainActivity) = announce(app, nodeId, "127.0.0.2")

    /** The next message the app sent here, or null after the given seconds. */
    fun next(seconds: Long = 10): JSONObject? = received.poll(seconds, TimeUnit.SECONDS)

    override fun close() = server.close()
}
