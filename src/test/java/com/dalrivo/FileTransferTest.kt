package com.dalrivo

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FileTransferTest {

    /** Picks the files in the multi-file picker and sends them to the first device listed. */
    private fun MainActivity.sendFiles(vararg files: File) {
        menu(2)
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).also { clip -> files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) } }
        }
        answerPicker(picked)
        val devices = latestDialog()
        devices.clickItem(0)
        devices.clickButton(DialogInterface.BUTTON_POSITIVE)
    }

    private fun MainActivity.answerOffer(fileName: String, which: Int) {
        waitFor("the offer of $fileName") { latestDialog().message().contains(fileName) }
        latestDialog().clickButton(which)
    }

    private fun MainActivity.file(name: String, size: Int) = File(cacheDir, name).apply { writeBytes(randomBytes(size)) }

    private fun MainActivity.transfers() = findViewById<ListView>(R.id.transferListView).items()

    @Test
    fun offeredFilesAreSentWhenAcceptedAndRecordedAtBothEnds() = withApp { app ->
        app.befriendItself()
        val accepted = app.file("informe.bin", 30_000)
        app.sendFiles(accepted, app.file("foto.bin", 5_000))
        assertTrue(app.shows("📎 2 archivos seleccionados: informe.bin, foto.bin"))
        app.answerOffer("informe.bin", DialogInterface.BUTTON_POSITIVE)
        app.waitToShow("📎 informe.bin → ${app.nodeId}: ✅ enviado")
        app.answerOffer("foto.bin", DialogInterface.BUTTON_NEGATIVE)
        app.waitToShow("📎 foto.bin → ${app.nodeId}: ❌ rechazado")

        waitFor("the received file") { File(app.filesDir, "informe.bin").exists() }
        assertTrue(File(app.filesDir, "informe.bin").readBytes().contentEquals(accepted.readBytes()))
        waitFor("three transfer records") { app.transfers().size == 3 }
        assertEquals(setOf("📤 informe.bin ✅", "📤 foto.bin ❌", "📥 informe.bin ✅"), app.transfers().toSet())
        assertEquals("(3)", app.findViewById<TextView>(R.id.transferCount).text.toString())
    }

    @Test
    fun unansweredOrOversizedFilesFail() = withApp { app ->
        app.befriendItself()
        ReflectionHelpers.setField(app, "fileTransferTimeout", 500)
        app.sendFiles(app.file("sin_respuesta.bin", 100))
        app.waitToShow("📎 sin_respuesta.bin → ${app.nodeId}: ❌ falló")
        latestDialog().dismiss()

        ReflectionHelpers.setField(app, "fileTransferTimeout", 20000)
        app.sendFiles(app.file("enorme.bin", 60_000))
        app.answerOffer("enorme.bin", DialogInterface.BUTTON_POSITIVE)
        app.waitToShow("📎 enorme.bin → ${app.nodeId}: ❌ falló")
    }

    @Test
    fun sendingNeedsNeighboursAndATickedDevice() = withApp { app ->
        app.menu(2)
        assertTrue(app.shows("⚠️ No hay dispositivos conectados"))
        app.befriendItself()
        app.menu(2)
        app.answerPicker(Intent().setData(Uri.fromFile(app.file("a.bin", 10))))
        latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.shows("⚠️ Selecciona al menos un dispositivo"))
    }

    @Test
    fun transferHistoryIsShownClearedAndEdited() = withApp { app ->
        app.menu(3)
        assertTrue(app.shows("📋 No hay transferencias"))
        app.addTransferRecord(MainActivity.TransferRecord("t1", "a.txt", 1, "sent", "android_peer0001", "completed"))
        app.addTransferRecord(MainActivity.TransferRecord("t2", "b.txt", 1, "received", "android_peer0002", "failed"))
        idle()
        assertEquals(listOf("📥 b.txt ⏰", "📤 a.txt ✅"), app.transfers())

        app.menu(3)
        assertEquals("📥 Recibido ❌ b.txt → android_peer0002\n📤 Enviado ✅ a.txt → android_peer0001",
            latestDialog().message())
        val list = app.findViewById<ListView>(R.id.transferListView)
        list.performItemClick(null, 1, 0)
        latestDialog().clickItem(0)
        assertTrue(app.shows("Enviado a: android_peer0001"))
        list.performItemClick(null, 0, 0)
        latestDialog().clickItem(1)
        assertEquals(listOf("📤 a.txt ✅"), app.transfers())

        app.menu(3)
        latestDialog().clickButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("(0)", app.findViewById<TextView>(R.id.transferCount).text.toString())
        assertTrue(app.shows("📋 Historial limpiado"))
    }
}
