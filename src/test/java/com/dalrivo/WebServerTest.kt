/*
 * Tests for the web server screen and for WebServer itself. They talk to it with real HTTP
 * requests over loopback. The screen is driven through its switch, folder button, advanced
 * settings and log toggle. The port is read back from the status text, and persistence is checked
 * by starting a new activity with withApp. The last test runs WebServer alone on a fixed port
 * against a cache folder to check listings, errors, content types and byte ranges.
 */
package com.dalrivo

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebServerTest {

    private fun MainActivity.server() = findViewById<Switch>(R.id.webServerToggle)

    private fun MainActivity.status() = findViewById<TextView>(R.id.webServerStatus).text.toString()

    /**
     * Parses the "▶ Puerto: " status. It throws NumberFormatException once the status is "⏹
     * Detenido", so it is only called while the server runs.
     */
    private fun MainActivity.port() = status().removePrefix("▶ Puerto: ").toInt()

    /**
     * The internal folder is "dalrivo" under the external files directory, created if absent.
     */
    private fun MainActivity.internalFolder() = File(getExternalFilesDir(null), "dalrivo").apply { mkdirs() }

    @Test
    fun switchStartsOnTheNextFreePortServesTheInternalFolderAndStops() = withApp { app ->
        File(app.internalFolder(), "index.html").writeText("<h1>hola</h1>")
        // Holding 8080 while switching on makes the server pick 8081. The socket is closed
        // afterwards, yet the server keeps 8081.
        ServerSocket(8080).use {
            app.server().isChecked = true
            assertEquals("▶ Puerto: 8081", app.status())
        }
        // "/" returns index.html's content rather than a listing.
        assertEquals(200 to "<h1>hola</h1>", httpGet(8081, "/"))
        app.server().isChecked = false
        assertEquals("⏹ Detenido", app.status())
        assertTrue(runCatching { httpGet(8081, "/") }.isFailure)
    }

    @Test
    fun destroyingTheScreenFreesItsPorts() {
        // Captured inside withApp so the check can run after the activity is destroyed.
        var port = 0
        withApp { app ->
            app.server().isChecked = true
            port = app.port()
        }
        assertTrue(runCatching { httpGet(port, "/") }.isFailure)
        // Binding the UDP message port throws if the destroyed activity still held it.
        DatagramSocket(Config.MESSAGE_PORT).close()
    }

    @Test
    fun missingFolderTurnsTheSwitchOff() {
        // Written before the activity starts, so it reads a folder that does not exist with
        // use_internal off.
        RuntimeEnvironment.getApplication().getSharedPreferences("webserver_prefs", Context.MODE_PRIVATE).edit()
            .putString("folder", "/no/existe").putBoolean("use_internal", false).apply()
        withApp { app ->
            app.server().isChecked = true
            assertTrue(app.shows("❌ Carpeta no accesible"))
            assertFalse(app.server().isChecked)
        }
    }

    @Test
    fun folderButtonChoosesSafCopiesCreatesAndDeletesTheInternalFolder() = withApp { app ->
        val internal = app.internalFolder()
        File(internal, "a.txt").writeText("uno")
        app.server().isChecked = true
        val folderButton = app.findViewById<Button>(R.id.webServerFolderBtn)

        folderButton.performClick()
        // Item 1 copies the internal folder into a "dalrivo_copy_" folder. Rewriting a.txt
        // afterwards while still getting "uno" shows the server now serves the copy.
        latestDialog().clickItem(1)
        app.waitToShow("✅ Carpeta copiada a: dalrivo_copy_")
        File(internal, "a.txt").writeText("dos")
        assertEquals(200 to "uno", httpGet(app.port(), "/a.txt"))

        folderButton.performClick()
        // Item 2 goes back to the internal folder, so the rewritten "dos" is served on the same
        // running port.
        latestDialog().clickItem(2)
        app.waitToShow("✅ Carpeta interna configurada")
        assertEquals(200 to "dos", httpGet(app.port(), "/a.txt"))

        // The tree is exposed as a tree URI by FolderProvider.treeOf, and item 0's picker is
        // answered with it.
        val tree = File(app.cacheDir, "tarjeta/Web").apply { mkdirs() }
        File(tree, "b.txt").writeText("desde SAF")
        folderButton.performClick()
        latestDialog().clickItem(0)
        app.answerPicker(Intent().setData(FolderProvider.treeOf(tree)))
        assertTrue(app.shows("📂 Carpeta SAF configurada"))
        assertEquals(200 to "desde SAF", httpGet(app.port(), "/b.txt"))
        // Switched off before item 3 deletes the folder the server was using.
        app.server().isChecked = false

        folderButton.performClick()
        latestDialog().clickItem(3)
        // Item 3 deletes only after the confirmation dialog's positive button.
        latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
        app.waitToShow("🗑️ Carpeta interna borrada")
        assertFalse(internal.exists())
    }

    @Test
    fun advancedSettingsAreSavedRestoredAndRestartTheServer() {
        withApp { app ->
            app.findViewById<Switch>(R.id.advancedToggle).isChecked = true
            assertEquals(View.VISIBLE, app.findViewById<LinearLayout>(R.id.advancedSection).visibility)
            app.server().isChecked = true
            app.findViewById<EditText>(R.id.portInput).setText("8095")
            app.findViewById<EditText>(R.id.throttleInput).setText("150")
            // Saving while the server runs restarts it on the new port 8095.
            app.findViewById<Button>(R.id.saveAdvancedBtn).performClick()
            assertEquals("▶ Puerto: 8095", app.status())
            app.server().isChecked = false
        }
        withApp { app ->
            assertEquals(listOf("8095", "100", "8095"), listOf(R.id.portInput, R.id.throttleInput, R.id.webServerPort).map { app.findViewById<TextView>(it).text.toString() })
            app.findViewById<EditText>(R.id.portInput).setText("x")
            app.findViewById<EditText>(R.id.throttleInput).setText("2")
            app.findViewById<Button>(R.id.saveAdvancedBtn).performClick()
        }
        // The invalid port "x" falls back to 8080, and a throttle of 2 is raised to 5.
        withApp { app ->
            assertEquals(listOf("8080", "5"), listOf(R.id.portInput, R.id.throttleInput).map { app.findViewById<TextView>(it).text.toString() })
        }
    }

    @Test
    fun logSwitchShowsRecentRequestsAndIsKept() {
        withApp { app ->
            app.server().isChecked = true
            app.findViewById<Switch>(R.id.logToggle).isChecked = true
            httpGet(app.port(), "/nada.txt")
            val log = app.findViewById<TextView>(R.id.logTextView)
            // Requests reach the log off the main thread, so waitFor keeps the looper running
            // until the entry appears.
            waitFor("the request in the log") { log.text.contains("[GET] /nada.txt from 127.0.0.1") }
            app.server().isChecked = false
        }
        // The log switch's state is restored in a fresh activity.
        withApp { app -> assertTrue(app.findViewById<Switch>(R.id.logToggle).isChecked) }
    }

    @Test
    fun openShowsThePreviewOfTheRunningServer() = withApp { app ->
        val open = app.findViewById<Button>(R.id.webServerOpenBtn)
        open.performClick()
        // Opening without a running server only shows a warning and starts nothing.
        assertTrue(app.shows("⚠️ Inicia el servidor primero"))
        app.server().isChecked = true
        open.performClick()
        // The started intent is captured first. The later preview activity is built from it alone.
        val intent = shadowOf(app).nextStartedActivity
        app.server().isChecked = false
        assertEquals(WebPreviewActivity::class.java.name, intent.component!!.className)

        Robolectric.buildActivity(WebPreviewActivity::class.java, intent).setup().use { controller ->
            val preview = controller.get()
            // The preview URL uses localhost and the port shown in the webServerPort field.
            val url = "http://localhost:${app.findViewById<TextView>(R.id.webServerPort).text}/"
            assertEquals(url, preview.findViewById<TextView>(R.id.urlText).text.toString())
            assertEquals(url, shadowOf(preview.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            preview.findViewById<Button>(R.id.backButton).performClick()
            assertTrue(preview.isFinishing)
        }
    }

    @Test
    fun webServerRules() {
        // secreto.txt sits in the parent of the served root, outside what may be served.
        val site = File(RuntimeEnvironment.getApplication().cacheDir, "sitio").apply { mkdirs() }
        File(site, "sub").mkdirs()
        File(site, "a.css").writeText("body{}")
        File(site, "datos.xyz").writeText("0123456789")
        File(site.parentFile, "secreto.txt").writeText("no")
        val server = WebServer(8099, site.canonicalPath).apply { start() }
        try {
            val (code, listing) = httpGet(8099, "/")
            assertEquals(200, code)
            // The folder entry "📁 sub" must exist and come before the file entry "📄 a.css".
            assertTrue(listing, listing.indexOf("📁 sub") in 0 until listing.indexOf("📄 a.css"))
            assertTrue(httpGet(8099, "/sub").second.contains("<a href=\"/\" class=\"parent\">"))
            assertEquals(404, httpGet(8099, "/falta.txt").first)
            // %2e%2e is an encoded "..", and climbing above the root gives 403, not the file.
            assertEquals(403, httpGet(8099, "/%2e%2e/secreto.txt").first)

            val css = URL("http://127.0.0.1:8099/a.css").openConnection() as HttpURLConnection
            // The Content-Length of 6 is the byte count of "body{}", and no chunked
            // Transfer-Encoding is sent.
            assertEquals(listOf("text/css", "6", null), listOf(css.contentType, css.getHeaderField("Content-Length"), css.getHeaderField("Transfer-Encoding")))
            val header = URL("http://127.0.0.1:8099/datos.xyz").openConnection() as HttpURLConnection
            header.setRequestProperty("Range", "bytes=7-")
            // "bytes=7-" on the 10-byte file covers offsets 7 to 9, giving "789" with status 206.
            assertEquals(206 to "789", header.responseCode to header.inputStream.bufferedReader().readText())
            // A range in the query works too. 2-5 is inclusive, giving the 4 bytes "2345" of 10,
            // and the unknown .xyz extension is sent as application/octet-stream.
            val part = URL("http://127.0.0.1:8099/datos.xyz?range=bytes=2-5").openConnection() as HttpURLConnection
            assertEquals(listOf(206, "application/octet-stream", "bytes 2-5/10", "2345"),
                listOf(part.responseCode, part.contentType, part.getHeaderField("Content-Range"), part.inputStream.bufferedReader().readText()))
            // The first log entry is one of the datos.xyz requests, the last two made, not the
            // opening "/" request.
            assertTrue(server.getLog().first().contains("[GET] /datos.xyz"))
        } finally {
            // Stopping in finally frees 8099 even when an assertion fails.
            server.stop()
        }
    }
}
