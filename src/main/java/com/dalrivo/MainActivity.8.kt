package com.dalrivo

import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.zip.ZipInputStream
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var channelManager: ChannelManager
    private var isEncryptionEnabled: Boolean = false

    private lateinit var messageHistory: MessageHistory

    private var running: Boolean = false

    private var tcpServer: ServerSocket? = null
    private var udpSocket: java.net.DatagramSocket? = null
    private var isFloodingEnabled: Boolean = true

    internal var nodeId: String = ""
    private var localIp: String = ""

    internal val neighbors: MutableMap<String, NeighborInfo> = mutableMapOf()
    private val sentIds: MutableSet<String> = mutableSetOf()

    private val DISCOVERY_PORT: Int
    internal val MESSAGE_PORT: Int
    private val DISCOVERY_INTERVAL: Long
    private val MAX_HOPS: Int

    private fun startTcpServer() {
        Thread {
            startUdpServer()
        }.start()

        try {
            tcpServer = ServerSocket(MESSAGE_PORT)
            while (running) {
                try {
                    val client = tcpServer?.accept()
                    if (client != null) {
                        Thread { handleTcpClient(client) }.start()
                    }
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            runOnUiThread { addMessage("Error TCP: ${e.message}") }
        }
    }

    private fun startUdpServer() {
        while (running) {
            try {
                val udp = java.net.DatagramSocket(MESSAGE_PORT)
                udp.soTimeout = 2000
                val buffer = ByteArray(4096)
                while (running) {
                    try {
                        val packet = java.net.DatagramPacket(buffer, buffer.size)
                        udp.receive(packet)
                        val msgStr = String(packet.data, 0, packet.length)
                        if (msgStr.isNotEmpty()) {
                            try {
                                val msgData = JSONObject(msgStr)
                                when (msgData.optString("type")) {
                                    "message" -> processMessage(msgData)
                                    "file_request" -> handleIncomingFileRequest(msgData)
                                    "file_accept" -> handleFileAccept(msgData)
                                    "file_deny" -> handleFileDeny(msgData)
                                    "file" -> handleIncomingFile(msgData)
                                    "call_request" -> handleCallRequest(msgData)
                                    "call_accept" -> handleCallAccept(msgData)
                                    "call_deny" -> handleCallDeny(msgData)
                                }
                            } catch (_: Exception) {
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
                udp.close()
            } catch (_: Exception) {
                try {
                    Thread.sleep(2000)
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun handleTcpClient(client: java.net.Socket) {
        try {
            val clientIp = client.inetAddress.hostAddress
            if (clientIp != null) {
                if (!neighbors.containsKey(clientIp)) {
                    val isHotspot = clientIp.startsWith("192.168.43.") || clientIp.startsWith("10.0.2.")
                    neighbors[clientIp] = NeighborInfo(
                        nodeId = "device_${clientIp.takeLast(4)}",
                        wifiIp = if (!isHotspot) clientIp else "",
                        hotspotIp = if (isHotspot) clientIp else "",
                        lastSeen = System.currentTimeMillis()
                    )
                    runOnUiThread {
                        addMessage("🔗 Nuevo vecino (${if (isHotspot) "Hotspot" else "WiFi"}): $clientIp")
                        updateNeighborList()
                    }
                } else {
                    val info = neighbors[clientIp]
                    if (info != null) {
                        info.lastSeen = System.currentTimeMillis()
                        if (info.wifiIp.isEmpty() && !clientIp.startsWith("192.168.43.")) {
                            info.wifiIp = clientIp
                        }
                        if (info.hotspotIp.isEmpty() && clientIp.startsWith("192.168.43.")) {
                            info.hotspotIp = clientIp
                        }
                    }
                }
            }
            val reader = client.getInputStream().bufferedReader()
            val msg = reader.readText()
            if (msg.isNotEmpty()) {
                val msgData = JSONObject(msg)
                processMessage(msgData)
            }
            client.close()
        } catch (_: Exception) {
        }
    }

    private fun processMessage(msgData: JSONObject) {
        val msgId = msgData.optString("msg_id", "")
        if (sentIds.contains(msgId)) return
        sentIds.add(msgId)

        val msgType = msgData.optString("type", "message")
        val sender = msgData.optString("sender", "unknown")
        val channel = msgData.optString("channel", "General")
        var content = msgData.optString("content", "")
        val isEncrypted = msgData.optBoolean("encrypted", false)
        val hops = msgData.optInt("hops", 0)
        val roomId = msgData.optString("room_id", "")

        if (msgType == "folder") {
            handleFolderTransfer(msgData, sender, channel)
            return
        }

        if (isEncrypted) {
            try {
                content = decrypt(content)
            } catch (_: Exception) {
                content = "[🔒]"
            }
        }

        if (content.startsWith("📎FILE:")) {
            try {
                val rest = content.removePrefix("📎FILE:")
                val parts = rest.split(":", limit = 2)
                if (parts.size == 2) {
                    // Keep only the name part so a received name cannot point outside the target folder
                    val filename = File(parts[0]).name
                    val b64data = parts[1]
                    val data = Base64.decode(b64data, Base64.NO_WRAP)
                    val dalrivoDir = File(filesDir, "dalrivo")
                    if (!dalrivoDir.exists()) {
                        dalrivoDir.mkdirs()
                    }
                    val filePath = File(dalrivoDir, filename)
                    filePath.writeBytes(data)

                    try {
                        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        val publicPath = File(downloadsDir, "dalrivo_$filename")
                        filePath.copyTo(publicPath, overwrite = true)
                        runOnUiThread {
                            addMessage("[$channel] $sender: 📎 Archivo guardado:\n- Interno: ${filePath.absolutePath}\n- Descargas: ${publicPath.absolutePath}")
                        }
                    } catch (_: Exception) {
                        runOnUiThread {
                            addMessage("[$channel] $sender: 📎 Archivo guardado: ${filePath.absolutePath}")
                        }
                    }
                } else {
                    runOnUiThread {
                        val prefix = if (roomId.isNotEmpty()) "📁" else ""
                        addMessage("$prefix[$channel] $sender: $content")
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    addMessage("[$channel] $sender: ❌ Error al guardar archivo: ${e.message}")
                }
            }
        } else {
            runOnUiThread {
                val prefix = if (roomId.isNotEmpty()) "📁" else ""
                addMessage("$prefix[$channel] $sender: $content")
            }
        }

        messageHistory.saveMessage(channel, sender, content, isEncrypted, System.currentTimeMillis())

        if (isFloodingEnabled && hops < MAX_HOPS) {
            msgData.put("hops", hops + 1)
            floodMessage(msgData.toString())
        }
    }

    private fun handleFolderTransfer(msgData: JSONObject, sender: String, channel: String) {
        val folderName = msgData.optString("name", "folder").removeSuffix(".zip")
        val zipData = msgData.optString("data", "")

        if (zipData.isEmpty()) {
            runOnUiThread { addMessage("[$channel] $sender: ❌ Carpeta vacia") }
            return
        }

        runOnUiThread { addMessage("📦 Recibiendo carpeta: $folderName...") }

        Thread {
            try {
                val zipBytes = Base64.decode(zipData, Base64.NO_WRAP)
                val targetDir = File(File(filesDir, "dalrivo"), File(folderName).name)
                targetDir.mkdirs()
                val targetRoot = targetDir.canonicalPath + File.separator
                // Unpack the received zip, skipping entries that would land outside the folder
                ZipInputStream(ByteArrayInputStream(zipBytes)).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val outFile = File(targetDir, entry.name)
                        if (outFile.canonicalPath.startsWith(targetRoot)) {
                            if (entry.isDirectory) {
                                outFile.mkdirs()
                            } else {
                                outFile.parentFile?.mkdirs()
                                outFile.outputStream().use { zip.copyTo(it) }
                            }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
                runOnUiThread { addMessage("📦 Carpeta recibida: ${targetDir.absolutePath}") }
            } catch (e: Exception) {
                runOnUiThread { addMessage("❌ Error al recibir carpeta: ${e.message}") }
            }
        }.start()
    }

// [FLOODING] - Propagar mensaje a TODOS los vecinos (WiFi + Hotspot)
    private fun floodMessage(msgJson: String) {
        for ((_, neighbor) in neighbors) {
            if (neighbor.wifiIp.isNotEmpty()) {
                Thread {
                    try {
                        val socket = Socket(neighbor.wifiIp, MESSAGE_PORT)
                        socket.getOutputStream().write(msgJson.toByteArray())
                        socket.close()
                    } catch (_: Exception) {
                    }
                }.start()
            }
            if (neighbor.hotspotIp.isNotEmpty()) {
                Thread {
                    try {
                        val socket = Socket(neighbor.hotspotIp, MESSAGE_PORT)
                        socket.getOutputStream().write(msgJson.toByteArray())
                        socket.close()
                    } catch (_: Exception) {
                    }
                }.start()
            }
        }
    }

    private fun startPeriodicAnnounce() {
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                if (!running) return
                try {
                    val msg = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","port":$MESSAGE_PORT}"""
                    val sendData = msg.toByteArray()
                    val sendPacket = java.net.DatagramPacket(sendData, msg.length, InetAddress.getByName("255.255.255.255"), DISCOVERY_PORT)
                    val socket = java.net.DatagramSocket()
                    socket.broadcast = true
                    socket.send(sendPacket)
                    socket.close()
                } catch (_: Exception) {
                }
                handler.postDelayed(this, DISCOVERY_INTERVAL)
            }
        }
        handler.post(runnable)
    }

    private fun sendMessage(content: String) {
        val channel = channelManager.getCurrentChannel()
        val timestamp = System.currentTimeMillis()

        val msgId = "${nodeId}_$timestamp"

        val msgData = JSONObject().apply {
            put("type", "message")
            put("msg_id", msgId)
            put("sender", nodeId)
            put("channel", channel)
            put("content", if (isEncryptionEnabled) encrypt(content) else content)
            put("encrypted", isEncryptionEnabled)
            put("timestamp", timestamp)
            put("hops", 0)
        }

        messageHistory.saveMessage(channel, nodeId, content, isEncryptionEnabled, timestamp)
        addMessage("[$channel] Yo: $content")
        sentIds.add(msgId)

        if (isFloodingEnabled) {
            floodMessage(msgData.toString())
        }
    }

}
