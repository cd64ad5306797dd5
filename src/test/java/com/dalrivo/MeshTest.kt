package com.dalrivo

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.wifi.SoftApConfiguration
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MeshTest {

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun MainActivity.send(text: String) {
        findViewById<EditText>(R.id.messageInput).setText(text)
        findViewById<Button>(R.id.sendButton).performClick()
    }

    @Test
    fun announcesFillTheNeighbourListAndStatus() = Peer().use { peer ->
        withApp { app ->
            peer.announceTo(app)
            waitFor("the connected status") { app.status() == "✅ 1 dispositivo conectado" }
        }
    }

    @Test
    fun sentMessageIsShownSavedAndFloodedToNeighbours() = Peer().use { peer ->
        withApp { app ->
            peer.announceTo(app)
            app.send("hola malla")
            assertTrue(app.shows("[General] Yo: hola malla"))
            assertEquals("hola malla", MessageHistory(app).getMessages("General").first().message)
            val wire = peer.next()!!
            assertEquals(listOf("message", app.nodeId, "General", "hola malla", 0),
                listOf(wire.getString("type"), wire.getString("sender"), wire.getString("channel"), wire.getString("content"), wire.getInt("hops")))

            val lines = app.messages().size
            app.send("")
            assertEquals(lines, app.messages().size)
            assertNull(peer.next(1))
        }
    }

    @Test
    fun receivedMessageIsShownOnceAndFloodedWhileHopsAndFloodingAllow() = Peer().use { peer ->
        withApp { app ->
            peer.announceTo(app)
            app.deliver(chat("m-last-hop", "sin salto", hops = 5), "[General] android_far00001: sin salto")
            app.deliver(chat("m-1", "uno", hops = 1), "[General] android_far00001: uno")
            val flooded = peer.next()!!
            assertEquals(listOf("m-1", 2), listOf(flooded.getString("msg_id"), flooded.getInt("hops")))
            udp(Config.MESSAGE_PORT, chat("m-1", "uno", hops = 1))
            app.deliver(chat("m-2", "dos"), "[General] android_far00001: dos")
            assertEquals("m-2", peer.next()!!.getString("msg_id"))
            assertEquals(1, app.messages().count { it.endsWith("android_far00001: uno") })

            app.findViewById<Switch>(R.id.floodingSwitch).isChecked = false
            app.deliver(chat("m-3", "tres"), "[General] android_far00001: tres")
            assertNull(peer.next(1))
        }
    }

    @Test
    fun tcpClientBecomesNeighbourAndFileContentIsSaved() = withApp { app ->
        app.waitToShow("[General] android_far00001: por tcp", retry = {
            try {
                Socket("127.0.0.1", Config.MESSAGE_PORT).use { it.getOutputStream().write(chat("t-1", "por tcp").toString().toByteArray()) }
            } catch (e: Exception) {
            }
        })
        assertTrue(app.shows("🔗 Nuevo vecino (WiFi): 127.0.0.1"))

        val bytes = byteArrayOf(0, 1, 2, 3, 250.toByte())
        app.deliver(chat("f-1", "📎FILE:nota.bin:" + Base64.encodeToString(bytes, Base64.NO_WRAP)), "📎 Archivo guardado")
        assertTrue(File(app.filesDir, "dalrivo/nota.bin").readBytes().contentEquals(bytes))
    }

    @Test
    fun encryptionSendsCipherTextThatTheSameKeyReadsBack() = Peer().use { peer ->
        withApp { app ->
            peer.announceTo(app)
            val key = app.findViewById<EditText>(R.id.encryptionKey)
            app.findViewById<Switch>(R.id.encryptionSwitch).isChecked = true
            assertEquals(View.VISIBLE, key.visibility)
            key.setText("clave")
            app.send("secreto")
            assertTrue(app.shows("[General] Yo: secreto"))
            val wire = peer.next()!!
            assertTrue(wire.getBoolean("encrypted"))
            assertNotEquals("secreto", wire.getString("content"))

            // The same cipher text, as if from another node with the same key, then with another key
            app.deliver(wire.put("msg_id", "e-1").put("sender", "android_far00001"), "[General] android_far00001: secreto")
            key.setText("otra")
            app.deliver(wire.put("msg_id", "e-2"), "[General] android_far00001: [🔒]")

            // The history reads back with the key it was written under
            key.setText("clave")
            createChannel(app, "Otro")
            app.findViewById<Spinner>(R.id.channelSpinner).setSelection(0)
            waitFor("General's history") { app.shows("[General] ${app.nodeId}: secreto") }
            assertTrue(app.shows("[General] android_far00001: secreto"))
        }
    }

    private fun createChannel(app: MainActivity, name: String) {
        app.findViewById<Button>(R.id.addChannelButton).performClick()
        val dialog = latestDialog()
        dialog.editText().setText(name)
        dialog.clickButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun channelsAreCreatedSwitchedAndKeepTheirOwnHistory() = withApp { app ->
        val spinner = app.findViewById<Spinner>(R.id.channelSpinner)
        createChannel(app, "   ")
        assertEquals(1, spinner.adapter.count)
        createChannel(app, "Noticias")
        waitFor("Noticias selected") { spinner.selectedItem == "Noticias" }
        app.send("hola canal")
        app.send("a las 10::30:")
        assertTrue(app.shows("[Noticias] Yo: hola canal"))

        spinner.setSelection(0)
        waitFor("General's history") { !app.shows("hola canal") }
        spinner.setSelection(1)
        waitFor("Noticias' history") { app.messages() == listOf("[Noticias] ${app.nodeId}: a las 10::30:", "[Noticias] ${app.nodeId}: hola canal") }
    }

    @Test
    fun menuTogglesTechnicalModeShowsInfoAndScans() = withApp { app ->
        val technical = app.findViewById<LinearLayout>(R.id.technicalSection)
        app.menu(6)
        assertEquals(View.VISIBLE, technical.visibility)
        assertEquals("⚙️ Modo Técnico", app.status())
        app.menu(6)
        assertEquals(View.GONE, technical.visibility)
        assertEquals("💬 Sin dispositivos cerca", app.status())

        app.menu(7)
        val text = latestDialog().message()
        assertTrue(text, text.contains("🔢 ID: ${app.nodeId}") && text.contains("📡 Vecinos: 0") &&
            text.contains("📁 Canales: 1") && text.contains("📁 Salas: 0") &&
            text.contains("🌊 Flooding: Activado") && text.contains("🔒 Cifrado: Desactivado"))

        app.menu(5)
        assertTrue(app.shows("🔄 Escaneando red local..."))
    }

    @Test
    fun repeaterAsksForLocationAndFallsBackToTheManualDialog() = withApp { app ->
        val repeater = app.findViewById<Switch>(R.id.repeaterSwitch)
        val options = app.findViewById<RadioGroup>(R.id.repeaterOptions)
        repeater.isChecked = true
        assertEquals(View.VISIBLE, options.visibility)
        val request = shadowOf(app).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        app.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(app.shows("❌ Permiso de ubicación denegado para repetidor"))
        assertFalse(repeater.isChecked)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        repeater.isChecked = true
        idle()
        assertTrue(app.shows("📱 Opción 1: Crear manualmente"))
        latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        repeater.isChecked = false

        // Automatic and both: the host (here the test) answers the local-only hotspot request
        options.check(R.id.repeaterOptionAuto)
        repeater.isChecked = true
        hotspotHostAnswers(app, "onHotspotFailed", Int::class.javaPrimitiveType!!, 1)
        assertTrue(app.shows("❌ Error API automática: Error genérico"))
        assertEquals("Crear Hotspot Manualmente", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(repeater.isChecked)

        options.check(R.id.repeaterOptionBoth)
        repeater.isChecked = true
        hotspotHostAnswers(app, "onHotspotStarted", SoftApConfiguration::class.java, SoftApConfiguration.Builder().setSsid("DalriVo").build())
        val status = app.findViewById<TextView>(R.id.repeaterStatus)
        assertEquals("📶 Hotspot: Activo", status.text.toString())
        val info = app.findViewById<TextView>(R.id.repeaterInfo).text.toString()
        assertTrue(info, info.matches(Regex("SSID: DalriVo_[0-9A-F]{4}\nPassword: dalrivo123")))

        repeater.isChecked = false
        idle()
        assertEquals("📶 Hotspot: Detenido", status.text.toString())
        assertEquals(View.GONE, options.visibility)
    }

    /** Plays the system's part: answers the app's pending local-only hotspot request. */
    private fun hotspotHostAnswers(app: MainActivity, answer: String, type: Class<*>, value: Any) {
        val wifi = app.applicationContext.getSystemService(Context.WIFI_SERVICE)
        val proxy = ReflectionHelpers.getField<Any>(wifi, "mLOHSCallbackProxy")
        ReflectionHelpers.callInstanceMethod<Any>(proxy, answer, ReflectionHelpers.ClassParameter(type, value))
        idle()
    }
}
