package com.dalrivo

import android.net.wifi.WifiManager
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val neighborItems = mutableListOf<String>()
    private val messageItems = mutableListOf<String>()
    private val channelItems = mutableListOf<String>()

    private lateinit var neighborAdapter: ArrayAdapter<String>
    private lateinit var messageAdapter: ArrayAdapter<String>
    private lateinit var channelAdapter: ArrayAdapter<String>

    private lateinit var encryptionKey: EditText
    private var isEncryptionEnabled = false

    private lateinit var roomManager: RoomManager
    private lateinit var channelManager: ChannelManager
    private lateinit var messageHistory: MessageHistory

    private lateinit var messageListView: ListView

    private var udpSocket: DatagramSocket? = null
    private var tcpServer: ServerSocket? = null
    private var running = false

    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null

    private val neighbors = mutableMapOf<String, NeighborInfo>()

    private val pendingOutgoingFiles = mutableListOf<OutgoingFileRequest>()
    private var currentPendingFile: IncomingFileRequest? = null

    companion object {
    }

    // =========================
// CIFRADO
// =========================
    private fun encrypt(text: String): String {
        if (encryptionKey.text.isEmpty()) return text
        val key = deriveKey(encryptionKey.text.toString())
        val cipher = Cipher.getInstance("AES").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        }
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    private fun decrypt(text: String): String {
        if (encryptionKey.text.isEmpty()) return text
        val key = deriveKey(encryptionKey.text.toString())
        val cipher = Cipher.getInstance("AES").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        }
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)))
    }

    private fun deriveKey(password: String): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
    }

    private fun updateNeighborList() {
        neighborItems.clear()
        for ((id, info) in neighbors) {
            val display = listOf(
                if (info.wifiIp.isNotEmpty()) "WiFi: ${info.wifiIp}" else "",
                if (info.hotspotIp.isNotEmpty()) "Hotspot: ${info.hotspotIp}" else ""
            ).filter { it.isNotEmpty() }.joinToString(" | ")
            neighborItems.add("📡 $id @ $display")
        }
        runOnUiThread {
            neighborAdapter.notifyDataSetChanged()
        }
    }

    private fun updateChannelList() {
        channelItems.clear()
        channelItems.addAll(channelManager.getChannels())
        for ((_, room) in roomManager.getRooms()) {
            channelItems.add("📁 ${room.name}")
        }
        channelAdapter.notifyDataSetChanged()
    }

    private fun loadHistory() {
        loadChannelHistory(channelManager.getCurrentChannel())
    }

    private fun loadChannelHistory(channel: String) {
        messageItems.clear()
        val messages = messageHistory.getMessages(channel)
        for (msg in messages) {
            val displayMessage = if (msg.encrypted && isEncryptionEnabled) {
                try {
                    decrypt(msg.message)
                } catch (e: Exception) {
                    "[Error] ${msg.message}"
                }
            } else {
                msg.message
            }
            messageItems.add("[$channel] ${msg.sender}: $displayMessage")
        }
        messageAdapter.notifyDataSetChanged()
    }

    private fun addMessage(msg: String) {
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        messageItems.add("[$time] $msg")
        messageAdapter.notifyDataSetChanged()
        messageListView.smoothScrollToPosition(messageItems.size - 1)

        ChatFullscreenManager.addMessageToQueue("[$time] $msg")
    }

    // =========================
// MANEJO DE ARCHIVOS
// =========================
    private fun handleIncomingFileRequest(msgData: JSONObject) {
        val msgId = msgData.optString("msg_id", "")
        val senderIp = msgData.optString("sender", "")
        val senderName = msgData.optString("device_name", "Unknown")
        val fileName = msgData.optString("file_name", "file")
        val fileSize = msgData.optLong("file_size", 0)

        val sizeStr = formatFileSize(fileSize)

        runOnUiThread {
            addMessage("📤 $senderName quiere enviarte: $fileName ($sizeStr)")

            currentPendingFile = IncomingFileRequest(
                id = msgId,
                senderIp = senderIp,
                senderName = senderName,
                fileName = fileName,
                fileSize = fileSize
            )

            AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle("📤 Recibir archivo")
                .setMessage("$senderName quiere enviarte:\n\n📄 $fileName\n💾 $sizeStr\n\n¿Aceptar?")
                .setPositiveButton("✅ ACEPTAR") { _, _ ->
                    currentPendingFile?.accepted = true
                    sendFileAcceptResponse(senderIp, msgId)
                    addMessage("✅ Aceptado: $fileName")
                }
                .setNegativeButton("❌ RECHAZAR") { _, _ ->
                    currentPendingFile?.accepted = false
                    sendFileDenyResponse(senderIp, msgId)
                    addMessage("❌ Rechazado: $fileName")
                }
                .setOnDismissListener {
                    // Si no se aceptó, enviar deny automáticamente
                    Thread {
                        val pending = currentPendingFile
                        if (pending != null && !pending.accepted) {
                            sendFileDenyResponse(pending.senderIp, pending.id)
                        }
                    }.start()
                }
                .show()
        }

        Thread {
            destellante.recibir.ChatServer.savePendingFileRequest(
                context = this,
                senderIp = senderIp,
                msgId = msgId,
                fileName = fileName
            )
        }.start()
    }

    private fun sendFileAcceptResponse(targetIp: String, msgId: String) {
        Thread {
            destellante.enviar.ChatClient.sendFileAccept(
                targetIp = targetIp,
                context = this,
                msgId = msgId
            )
        }.start()
    }

    private fun sendFileDenyResponse(targetIp: String, msgId: String) {
        Thread {
            destellante.enviar.ChatClient.sendFileDeny(
                targetIp = targetIp,
                context = this,
                msgId = msgId
            )
        }.start()
    }

    private fun handleFileAccept(msgData: JSONObject) {
        val msgId = msgData.optString("msg_id", "")
        val sender = msgData.optString("sender", "")

        val pending = pendingOutgoingFiles.find { it.id == msgId && it.targetName == sender }
        if (pending != null) {
            pending.accept()

            runOnUiThread {
                addMessage("✅ $sender aceptó el archivo")
            }
        }
    }

    private fun handleFileDeny(msgData: JSONObject) {
        val msgId = msgData.optString("msg_id", "")
        val sender = msgData.optString("sender", "")

        pendingOutgoingFiles.removeAll { it.id == msgId && it.targetName == sender }

        runOnUiThread {
            addMessage("❌ $sender rechazado el archivo")
        }
    }

    private fun handleIncomingFile(msgData: JSONObject) {
        val sender = msgData.optString("sender", "")
        val fileName = msgData.optString("name", "archivo")
        val fileSize = msgData.optLong("size", 0)
        val base64Data = msgData.optString("data", "")

        runOnUiThread {
            addMessage("📎 Recibiendo archivo: $fileName (${formatFileSize(fileSize)})")
        }

        Thread {
            try {
                val fileBytes = Base64.decode(base64Data, Base64.NO_WRAP)
                // Only the last path segment is used so the sender cannot write outside the app folder
                val received = File(filesDir, File(fileName).name)
                received.writeBytes(fileBytes)

                runOnUiThread {
                    addMessage("📎 Archivo recibido: ${received.name} de $sender (${formatFileSize(fileSize)})")
                }
            } catch (e: Exception) {
                runOnUiThread {
                    addMessage("❌ Error recibiendo archivo")
                }
            }
        }.start()
    }

    private fun handleCallRequest(msgData: JSONObject) {
        val callId = msgData.optString("call_id", "")
        val caller = msgData.optString("sender", "")
        val callType = msgData.optString("call_type", "audio")
        val roomName = msgData.optString("room_id", "")

        runOnUiThread {
            addMessage("📞 Llamada entrante de $caller ($callType)")
            showCallAcceptDialog(callId, caller, callType, roomName)
        }
    }

    private fun handleCallAccept(msgData: JSONObject) {
        val callId = msgData.optString("call_id", "")
        val caller = msgData.optString("sender", "")

        runOnUiThread {
            addMessage("📞 $caller aceptó la llamada")
        }
    }

    private fun handleCallDeny(msgData: JSONObject) {
        val callId = msgData.optString("call_id", "")
        val caller = msgData.optString("sender", "")

        runOnUiThread {
            addMessage("❌ $caller rechazó la llamada")
        }
    }

    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    private fun updateFileProgress(percent: Int, text: String) {
        try {
            val progressBar = findViewById<ProgressBar>(R.id.fileShareProgress)
            val progressText = findViewById<TextView>(R.id.fileShareProgressText)
            if (progressBar != null && progressText != null) {
                progressBar.visibility = if (percent > 0) android.view.View.VISIBLE else android.view.View.GONE
                progressText.visibility = if (percent > 0) android.view.View.VISIBLE else android.view.View.GONE
                progressBar.progress = percent
                progressText.text = if (percent > 0) "$text ($percent%)" else ""
            }
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
        udpSocket?.close()
        tcpServer?.close()
        try {
            hotspotReservation?.close()
        } catch (e: Exception) {}
        ChatFullscreenManager.sendMessageCallback = { }
    }
}
