package com.dalrivo

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    
    private lateinit var myDeviceInfo: TextView
    private lateinit var statusText: TextView
    private lateinit var repeaterSwitch: Switch
    
    private lateinit var roomManager: RoomManager
    
    // Lista de canales
    private val channelItems = mutableListOf<String>()
    
    private var isTechnicalMode = false
    private var isFloodingEnabled = true
    private var isEncryptionEnabled = false
    
    private var selectedRepeaterOption = 1
    
    private val DISCOVERY_PORT = Config.DISCOVERY_PORT
    internal val MESSAGE_PORT = Config.MESSAGE_PORT
    
    private var running = false
    
    internal var nodeId = ""
    private var localIp = ""
    
    internal val neighbors = mutableMapOf<String, NeighborInfo>()
    
    
    private fun showCallAcceptDialog(
        callId: String, 
        caller: String, 
        callType: String, 
        roomName: String
    ) {
        // Posting to the UI thread lets this be called from the network threads.
        runOnUiThread {
            AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle("📞 Llamada entrante")
                .setMessage("$caller te está llamando ($callType) en la sala '$roomName'")
                .setPositiveButton("📞 ACEPTAR") { _, _ ->
                    respondToCall(callId, caller, true)
                }
                .setNegativeButton("❌ RECHAZAR") { _, _ ->
                    respondToCall(callId, caller, false)
                }
                .show()
            
            thread {
                Thread.sleep(30000)
            }
        }
    }
    
    private fun respondToCall(callId: String, caller: String, accept: Boolean) {
        // A caller that is not in neighbors gets no response at all.
        val neighbor = neighbors[caller] ?: return
        
        // Network I/O runs off the UI thread, because Android throws NetworkOnMainThreadException
        // for sockets used on the main thread.
        thread {
            try {
                val response = JSONObject().apply {
                    put("type", "call_response")
                    put("call_id", callId)
                    put("response", if (accept) "accepted" else "rejected")
                    put("source", nodeId)
                }
                
                val data = response.toString().toByteArray()
                val socket = DatagramSocket()
                val packet = DatagramPacket(
                    data, data.size, 
                    InetAddress.getByName(neighbor.ip), 
                    neighbor.port
                )
                socket.send(packet)
                socket.close()
                
                
                Log.d("MainActivity", "📞 Respuesta de llamada enviada: $accept")
                
            } catch (e: Exception) {
                Log.e("MainActivity", "❌ Error respondiendo llamada: ${e.message}")
            }
        }
    }
    
    private fun showInfoDialog() {
        val message = """
            🌐 WiFi Mesh v2.0
            
            📱 Dispositivo: ${Build.MODEL}
            🔢 ID: $nodeId
            🌐 IP Local: $localIp
            
            📡 Vecinos: ${neighbors.size}
            📁 Canales: ${channelItems.size}
            📁 Salas: ${roomManager.getRooms().size}
            
            🌊 Flooding: ${if (isFloodingEnabled) "Activado" else "Desactivado"}
            🔒 Cifrado: ${if (isEncryptionEnabled) "Activado" else "Desactivado"}
        """.trimIndent()
        
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("Información")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
    
    private fun initNetwork() {
        // Example: "android_" plus the first 8 characters of a random UUID gives
        // "android_3f2a9c1e". A new ID is made on each call.
        nodeId = "android_${UUID.randomUUID().toString().take(8)}"
        localIp = getLocalIpAddress()
        val publicIp = getPublicIpAddress()
        
        // Actualizar UI con nueva información de red
        myDeviceInfo.text = "📱 ${Build.MODEL}\n🔢 ID: $nodeId\n🌐 WiFi: $localIp\n🌍 Internet: $publicIp"
        
        statusText.text = "💬 WiFi Mesh iniciado"
        
        thread {
            continuousAnnounce()
        }
    }
    
    private fun continuousAnnounce() {
        while (running) {
            try {
                localIp = getLocalIpAddress()
                // The announce is sent every 2 s, and the local IP is re-read on each pass so that
                // an address change shows up in the next broadcast. The JSON is built by string
                // interpolation, so "port" goes out as a bare number.
                val announce = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","port":$MESSAGE_PORT}"""
                
                // A new socket is made and closed on each pass. The broadcast flag must be set
                // before sending to 255.255.255.255.
                val socket = DatagramSocket().apply { broadcast = true }
                val packet = DatagramPacket(
                    announce.toByteArray(), 
                    announce.length, 
                    InetAddress.getByName("255.255.255.255"), 
                    DISCOVERY_PORT
                )
                socket.send(packet)
                socket.close()
                
                // View updates are posted to the UI thread because this loop runs on a background
                // thread.
                runOnUiThread {
                    // In technical mode the raw announce state replaces the normal connection
                    // status.
                    if (!isTechnicalMode) {
                        updateConnectionStatus()
                    } else {
                        statusText.text = "📡 Enviando anuncios... ($localIp)"
                    }
                }
                
            } catch (e: Exception) {
                runOnUiThread { statusText.text = "⚠️ Error de conexión" }
            }
            // The sleep sits outside the try, so a failed send still waits 2 s before retrying.
            // The loop checks running once per cycle, so clearing it stops the loop within about 2
            // s.
            Thread.sleep(2000)
        }
    }
    
    
    /**
     * Any failure returns "No disponible". Only the connect timeout is set here.
     */
    private fun getPublicIpAddress(): String {
        return try {
            val url = URL("https://api.ipify.org")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 3000
            
            val inputStream = connection.inputStream
            val ip = inputStream.bufferedReader().readText().trim()
            
            ip
        } catch (e: Exception) {
            "No disponible"
        }
    }
    
    
    private fun getHotspotIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (networkInterface.isUp && !networkInterface.isLoopback) {
                    val name = networkInterface.name.lowercase()
                    // Only interfaces whose name contains "ap" or "wlan" are checked. The first
                    // IPv4 address starting with 192.168. or 10. wins, in enumeration order.
                    if (name.contains("ap") || name.contains("wlan") || name.contains("热点")) {
                        val addresses = networkInterface.inetAddresses
                        while (addresses.hasMoreElements()) {
                            val address = addresses.nextElement()
                            if (address is Inet4Address && !address.isLoopbackAddress) {
                                val ip = address.hostAddress
                                if (ip != null && (ip.startsWith("192.168.") || ip.startsWith("10."))) {
                                    return ip
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback
        }
        // This is returned when no interface matched or when enumeration threw.
        return "192.168.43.1"
    }
    
    
    private fun requestLocationPermissionAndStartRepeater() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // The repeater is started from this method only when fine location is already granted.
            // Request code 1001 identifies this request in the result callback.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                1001
            )
        } else {
            startRepeater()
        }
    }
    
    
    private fun startRepeater() {
        // Only the values 1 to 3 start anything; any other value does nothing.
        when (selectedRepeaterOption) {
            1 -> startRepeaterManual()
            2 -> startRepeaterAuto()
            3 -> startRepeaterBoth()
        }
    }
    
    
    private fun startRepeaterManual() {
        runOnUiThread {
            addMessage("📱 Opción 1: Crear manualmente")
            addMessage("Ves a: Ajustes → Red e Internet → Punto de acceso")
            showManualHotspotDialog()
        }
    }
    
    
    private fun showManualHotspotDialog() {
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("Crear Hotspot Manualmente")
            .setMessage("""
                Para crear un repetidor:
                
                1. Ve a Ajustes
                2. Busca 'Punto de acceso' o 'Hotspot'
                3. Activa el punto de acceso
                4. Configura un nombre y contraseña
                5. Regresa a esta app
            """.trimIndent())
            .setPositiveButton("Abrir Ajustes") { _, _ ->
                try {
                    val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                    startActivity(intent)
                } catch (e: Exception) {
                    try {
                        // If no activity handles the wireless settings screen, the fallback is
                        // this app's details screen.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    } catch (e2: Exception) {
                        addMessage("❌ No se pudo abrir ajustes")
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
    
    
    private fun startRepeaterAuto() {
        // TIRAMISU is API 33, so older versions take the message path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startRepeaterWithReflection()
        } else {
            runOnUiThread {
                addMessage("⚠️ Opción 2 requiere Android 13+")
                addMessage("Tu Android es: ${Build.VERSION.SDK_INT}")
                addMessage("Usa la opción manual o actualizada tu Android")
                // The switch is reset so it does not stay on when no repeater was started.
                repeaterSwitch.isChecked = false
            }
        }
    }
    
    
    private fun startRepeaterBoth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startRepeaterWithReflection()
        } else {
            runOnUiThread {
                addMessage("📱 Opción 3: Automático (fallback a manual)")
                addMessage("Tu Android no soporta creación automática")
                showManualHotspotDialog()
            }
        }
    }
}
