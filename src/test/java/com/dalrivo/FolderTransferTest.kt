package com.dalrivo

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FolderTransferTest {

    @Test
    fun pickedFolderIsZippedSentUnpackedAndListed() = withApp { app ->
        val source = File(app.cacheDir, "telefono/Fotos").apply { mkdirs() }
        File(source, "a.txt").writeText("uno")
        val bytes = randomBytes(20_000)
        File(source, "viaje").mkdirs()
        File(source, "viaje/b.bin").writeBytes(bytes)
        app.befriendItself()

        app.menu(1)
        val picked = Intent().setData(FolderProvider.treeOf(source))
        app.answerPicker(picked)
        val devices = latestDialog()
        devices.clickItem(0)
        devices.clickButton(DialogInterface.BUTTON_POSITIVE)
        val progress = app.findViewById<ProgressBar>(R.id.fileShareProgress)
        assertEquals(listOf(View.VISIBLE, 5), listOf(progress.visibility, progress.progress))

        app.waitToShow("📥 Carpeta recibida: Fotos")
        val received = File(app.filesDir, "dalrivo/Fotos")
        assertEquals("uno", File(received, "a.txt").readText())
        assertTrue(File(received, "viaje/b.bin").readBytes().contentEquals(bytes))
        assertEquals(listOf("📁 Fotos"), app.findViewById<ListView>(R.id.foldersListView).items())
        assertEquals("(1)", app.findViewById<TextView>(R.id.foldersCount).text.toString())
        app.waitToShow("📤 Carpeta Fotos enviada a ${app.nodeId}")
        waitFor("the progress bar cleared") { progress.visibility == View.GONE }
    }

    @Test
    fun sendingAFolderNeedsNeighboursAndATickedDevice() = withApp { app ->
        app.menu(1)
        assertTrue(app.shows("⚠️ No hay dispositivos conectados"))
        app.befriendItself()
        app.menu(1)
        val picked = Intent().setData(FolderProvider.treeOf(File(app.cacheDir, "Vacia").apply { mkdirs() }))
        app.answerPicker(picked)
        latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.shows("⚠️ Selecciona al menos un dispositivo"))
    }

    @Test
    fun receivedFoldersAreSearchedServedAndDeleted() = withApp { app ->
        val music = File(app.filesDir, "dalrivo/Musica").apply { mkdirs() }
        File(music, "tema.txt").writeText("la la")
        app.addReceivedFolder("Musica", music.absolutePath)
        app.addReceivedFolder("Fotos", File(app.filesDir, "dalrivo/Fotos").apply { mkdirs() }.absolutePath)
        val list = app.findViewById<ListView>(R.id.foldersListView)
        val search = app.findViewById<EditText>(R.id.foldersSearchInput)
        search.setText("MUS")
        assertEquals(listOf("📁 Musica"), list.items())
        search.setText("")
        assertEquals(listOf("📁 Musica", "📁 Fotos"), list.items())

        val server = app.findViewById<Switch>(R.id.webServerToggle)
        server.isChecked = true
        list.performItemClick(null, 0, 0)
        latestDialog().clickItem(0)
        val port = app.findViewById<TextView>(R.id.webServerStatus).text.removePrefix("▶ Puerto: ").toString().toInt()
        assertEquals(200 to "la la", httpGet(port, "/tema.txt"))
        server.isChecked = false

        list.performItemClick(null, 0, 0)
        latestDialog().clickItem(1)
        assertEquals(Uri.fromFile(music), shadowOf(app).nextStartedActivity.data)

        list.performItemClick(null, 0, 0)
        latestDialog().clickItem(2)
        latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(music.exists())
        assertEquals(listOf("📁 Fotos"), list.items())
        assertEquals("(1)", app.findViewById<TextView>(R.id.foldersCount).text.toString())
    }
}
