package com.dalrivo

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen chat. ChatFullscreenManager is its bridge to the main screen: messages come in
 * through the message callback, and sending, choosing a channel and leaving go back through it.
 */
class ChatFullscreenActivity : AppCompatActivity() {

    private val messageItems = mutableListOf<String>()
    private lateinit var messageAdapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_fullscreen)

        val messageListView = findViewById<ListView>(R.id.messageListViewFullscreen)
        messageAdapter = ArrayAdapter(this, R.layout.list_item_black, messageItems)
        messageListView.adapter = messageAdapter
        // Queued messages are flushed at once; later ones may come from the network threads
        ChatFullscreenManager.setMessageCallback { msg ->
            runOnUiThread {
                messageItems.add(msg)
                messageAdapter.notifyDataSetChanged()
            }
        }

        val messageInput = findViewById<EditText>(R.id.messageInputFullscreen)
        findViewById<Button>(R.id.sendButtonFullscreen).setOnClickListener {
            val msg = messageInput.text.toString()
            // Only the empty string is rejected, as on the main screen
            if (msg.isNotEmpty()) {
                ChatFullscreenManager.onSendMessage(msg)
                messageInput.text.clear()
            }
        }

        // The same list as the main screen's spinner: channels, then rooms
        val channelManager = ChannelManager(this)
        val channels = channelManager.getChannels() +
            RoomManager(this).getRooms().values.map { "📁 ${it.name}" }
        val channelSpinner = findViewById<Spinner>(R.id.channelSpinnerFullscreen)
        channelSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, channels)
        channelSpinner.setSelection(channels.indexOf(channelManager.getCurrentChannel()).coerceAtLeast(0))
        channelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports the channel it opens on, which is no choice
                if (channels[position] != channelManager.getCurrentChannel()) {
                    ChatFullscreenManager.onChannelSelected(channels[position])
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.btnExitFullscreen).setOnClickListener {
            ChatFullscreenManager.onExit()
            finish()
        }
    }
}
