package com.dalrivo

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenChatTest {

    private fun open(app: MainActivity): Intent {
        app.findViewById<Button>(R.id.fullscreenChatButton).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun fullscreenShowsSendsSwitchesChannelAndExits() = withApp { app ->
        app.findViewById<Button>(R.id.addChannelButton).performClick()
        latestDialog().apply { editText().setText("Noticias") }.clickButton(DialogInterface.BUTTON_POSITIVE)
        app.findViewById<Spinner>(R.id.channelSpinner).setSelection(0)
        waitFor("General selected") { ChannelManager(app).getCurrentChannel() == "General" }
        app.deliver(chat("fs-1", "antes"), "[General] android_far00001: antes")

        val intent = open(app)
        assertEquals(ChatFullscreenActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(ChatFullscreenActivity::class.java, intent).setup().use { controller ->
            val screen = controller.get()
            val list = screen.findViewById<ListView>(R.id.messageListViewFullscreen)
            assertTrue(list.items().toString(), list.items().any { it.endsWith("[General] android_far00001: antes") })
            app.deliver(chat("fs-2", "durante"), "[General] android_far00001: durante")
            assertTrue(list.items().any { it.endsWith("[General] android_far00001: durante") })

            val input = screen.findViewById<EditText>(R.id.messageInputFullscreen)
            val send = screen.findViewById<Button>(R.id.sendButtonFullscreen)
            val lines = list.items().size
            send.performClick()
            assertEquals(lines, list.items().size)
            input.setText("desde fullscreen")
            send.performClick()
            assertTrue(app.shows("[General] Yo: desde fullscreen"))
            assertTrue(list.items().any { it.endsWith("[General] Yo: desde fullscreen") })

            screen.findViewById<Spinner>(R.id.channelSpinnerFullscreen).setSelection(1)
            waitFor("Noticias on the main screen") { app.findViewById<Spinner>(R.id.channelSpinner).selectedItem == "Noticias" }

            screen.findViewById<Button>(R.id.btnExitFullscreen).performClick()
            assertTrue(screen.isFinishing)
        }
        assertEquals(ChatFullscreenActivity::class.java.name, open(app).component!!.className)
    }
}
