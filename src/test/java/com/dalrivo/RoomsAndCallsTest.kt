package com.dalrivo

import android.content.DialogInterface
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RoomsAndCallsTest {

    /**
     * Reads every adapter item in order, so assertions compare the whole list, including the
     * leading "General".
     */
    private fun MainActivity.channels() = findViewById<Spinner>(R.id.channelSpinner).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

    /**
     * Menu item 0 opens a member picker whose items are ticked by position. Confirming it is what
     * makes the naming dialog the latest one, so the text must be typed only after the first
     * positive click.
     */
    private fun MainActivity.createRoom(name: String, vararg members: Int) {
        menu(0)
        val pick = latestDialog()
        members.forEach { pick.clickItem(it) }
        pick.clickButton(DialogInterface.BUTTON_POSITIVE)
        val naming = latestDialog()
        naming.editText().setText(name)
        naming.clickButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun roomsNeedMembersJoinTheChannelListAndSurviveARestart() {
        withApp { app ->
            app.menu(0)
            // With no neighbours, item 0 shows a message dialog instead of a picker.
            assertEquals("No hay dispositivos disponibles para crear una sala.", latestDialog().message())

            announce(app, "android_peer0001", "127.0.0.2")
            app.menu(0)
            // Confirming with nothing ticked only toasts, and no room is added.
            latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals("Selecciona al menos un dispositivo", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("General"), app.channels())

            app.createRoom("Equipo", 0)
            assertEquals(listOf("General", "📁 Equipo"), app.channels())
            assertTrue(app.shows("📁 Sala 'Equipo' creada con 1 miembros"))
        }
        // A second withApp builds a fresh activity, so the room still being listed shows it was
        // kept across the restart.
        withApp { app -> assertEquals(listOf("General", "📁 Equipo"), app.channels()) }
    }

    @Test
    fun callRingsMembersInReachAndTheAnswerReachesTheCaller() = withApp { app ->
        app.menu(4)
        assertTrue(app.shows("📞 No hay salas creadas. Crea una sala primero."))

        // A member at this node's own address: the call and its answer go through the app's own UDP server
        announce(app, "android_peer0001", "127.0.0.1")
        app.createRoom("Sala", 0)
        app.menu(4)
        // The first dialog picks the room at position 0 and the second picks the call type at
        // position 1, which the next lines show is video.
        latestDialog().clickItem(0)
        latestDialog().clickItem(1)
        app.waitToShow("📞 Llamada entrante de ${app.nodeId} (video)")
        assertEquals("${app.nodeId} te está llamando (video) en la sala 'Sala'", latestDialog().message())

        // put mutates ring and returns it, so the second delivery reuses sender and type, with
        // call_id and room_id replaced.
        val ring = JSONObject().put("type", "call_request").put("sender", "android_peer0001").put("call_type", "audio").put("room_id", "Sala")
        app.deliver(ring.put("call_id", "c-1"), "📞 Llamada entrante de android_peer0001 (audio)")
        latestDialog().clickButton(DialogInterface.BUTTON_POSITIVE)
        app.waitToShow("📞 ${app.nodeId} aceptó la llamada")
        app.deliver(ring.put("call_id", "c-2").put("room_id", "Otra"), "📞 Llamada entrante de android_peer0001 (audio)")
        // Waiting for the 'Otra' dialog makes the negative click land on the second call, not on
        // an earlier dialog.
        waitFor("the second call's dialog") { latestDialog().message().endsWith("en la sala 'Otra'") }
        latestDialog().clickButton(DialogInterface.BUTTON_NEGATIVE)
        app.waitToShow("❌ ${app.nodeId} rechazó la llamada")
    }

    @Test
    fun callSkipsMembersOutOfReach() = withApp { app ->
        announce(app, "android_peer0001", "127.0.0.2")
        // Built directly, with a member never announced and so not a neighbour; only the announced
        // one may be called.
        RoomManager(app).createRoom("Lejana", listOf("android_gone0001", "android_peer0001"))
        app.menu(4)
        latestDialog().clickItem(0)
        latestDialog().clickItem(0)
        app.waitToShow("📞 Llamando a android_peer0001...")
        // The screen's messages are the failure text, so a failing run shows what was listed.
        assertFalse(app.messages().toString(), app.messages().any { it.contains("android_gone0001") })
    }
}
