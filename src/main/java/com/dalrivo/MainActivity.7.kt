package com.dalrivo

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    private lateinit var statusText: TextView
    private lateinit var repeaterSwitch: Switch
    private lateinit var repeaterStatus: TextView
    private lateinit var repeaterInfo: TextView
    
    private var nodeId: String = ""
    private val neighbors = mutableMapOf<String, NeighborInfo>()
    private var running = false
    private var isRepeaterMode = false
    private var localIp: String = ""
    private var hotspotIp: String = ""
    
    private val DISCOVERY_PORT: Int
    private val MESSAGE_PORT: Int
    private val DISCOVERY_INTERVAL: Long
    
    private var isTechnicalMode = false
    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null
    
    private fun startRepeaterWithReflection() {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            
            // The hotspot configuration and the configured startLocalOnlyHotspot call are reached via reflection
            val builderClass = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
            val builder = builderClass.newInstance()
            
            val ssid = "DalriVo_${nodeId.takeLast(4).uppercase()}"
            
            val setSsidMethod = builderClass.getMethod("setSsid", String::class.java)
            setSsidMethod.invoke(builder, ssid)
            
            val password = "dalrivo123"
            val passphraseMethod = builderClass.getMethod("setPassphrase", 
                String::class.java, Int::class.javaPrimitiveType)
            passphraseMethod.invoke(builder, password, 1)
            
            val buildMethod = builderClass.getMethod("build")
            val config = buildMethod.invoke(builder) as SoftApConfiguration
            
            val callback = object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation?) {
                    hotspotReservation = reservation
                    
                    val softApConfig = reservation?.softApConfiguration
                    
                    if (softApConfig != null) {
                        isRepeaterMode = true
                        hotspotIp = getHotspotIpAddress()
                        
                        runOnUiThread {
                            repeaterSwitch.isChecked = true
                            repeaterStatus.visibility = View.VISIBLE
                            repeaterInfo.visibility = View.VISIBLE
                            repeaterStatus.text = "📶 Hotspot: Activo"
                            repeaterInfo.text = "SSID: $ssid\nPassword: $password"
                            addMessage("🔄 Repetidor iniciado\nSSID: $ssid\nPassword: $password")
                        }
                        
                        thread {
                            startDiscoveryOnHotspot()
                        }
                    }
                }
                
                override fun onStopped() {
                    isRepeaterMode = false
                    hotspotReservation = null
                    runOnUiThread {
                        repeaterSwitch.isChecked = false
                        repeaterStatus.text = "📶 Hotspot: Inactivo"
                        repeaterInfo.text = "SSID: --\nPassword: --"
                        addMessage("🔄 Repetidor detenido")
                    }
                }
                
                override fun onFailed(reason: Int) {
                    val errorMsg = when (reason) {
                        0 -> "Sin canal disponible"
                        1 -> "Error genérico"
                        2 -> "Modo incompatible"
                        3 -> "Falta permiso de ubicación"
                        4 -> "Solicitud restringida"
                        else -> "Error desconocido: $reason"
                    }
                    runOnUiThread {
                        addMessage("❌ Error API automática: $errorMsg")
                        addMessage("Intenta crear el hotspot manualmente")
                        showManualHotspotDialog()
                        repeaterSwitch.isChecked = false
                    }
                }
            }
            
            val startLocalOnlyHotspotMethod = WifiManager::class.java.getMethod(
                "startLocalOnlyHotspot",
                SoftApConfiguration::class.java,
                Executor::class.java,
                WifiManager.LocalOnlyHotspotCallback::class.java
            )
            startLocalOnlyHotspotMethod.invoke(wifiManager, config, null, callback)
            
        } catch (e: Exception) {
            runOnUiThread {
                addMessage("❌ Error reflection: ${e.message}")
                addMessage("Usa la opción manual para crear hotspot")
                showManualHotspotDialog()
                repeaterSwitch.isChecked = false
            }
        }
    }
    
    private fun stopRepeater() {
        try {
            hotspotReservation?.close()
            hotspotReservation = null
            isRepeaterMode = false
            
            runOnUiThread {
                repeaterStatus.text = "📶 Hotspot: Detenido"
                repeaterInfo.text = "SSID: --\nPassword: --"
                addMessage("🔄 Repetidor detenido")
            }
        } catch (e: Exception) {
            addMessage("❌ Error al detener repetidor: ${e.message}")
        }
    }
    
    private fun startDiscoveryOnHotspot() {
        while (running && isRepeaterMode) {
            try {
                val message = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","repeater_ip":"$hotspotIp","port":$MESSAGE_PORT,"repeater_mode":true}"""
                val socket = DatagramSocket()
                socket.broadcast = true
                val packet = DatagramPacket(
                    message.toByteArray(),
                    message.length,
                    InetAddress.getByName("255.255.255.255"),
                    DISCOVERY_PORT
                )
                socket.send(packet)
                socket.close()
                Thread.sleep(3000)
            } catch (e: Exception) {
            }
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRepeater()
            } else {
                addMessage("❌ Permiso de ubicación denegado para repetidor")
                repeaterSwitch.isChecked = false
            }
        }
    }
    
    // Prefers wireless interfaces, then falls back to any private IPv4 address
    private fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (networkInterface.isUp && !networkInterface.isLoopback) {
                    val name = networkInterface.name.lowercase()
                    if (name.contains("wlan") || name.contains("ap") || name.contains("hotspot")) {
                        val addresses = networkInterface.inetAddresses
                        while (addresses.hasMoreElements()) {
                            val addr = addresses.nextElement()
                            if (addr is Inet4Address && !addr.isLoopbackAddress) {
                                val ip = addr.hostAddress
                                if (ip != null && (ip.startsWith("192.168.") || ip.startsWith("10."))) {
                                    return ip
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (networkInterface.isUp && !networkInterface.isLoopback) {
                    val addresses = networkInterface.inetAddresses
                    while (addresses.hasMoreElements()) {
                        val addr = addresses.nextElement()
                        if (addr is Inet4Address && !addr.isLoopbackAddress) {
                            val ip = addr.hostAddress
                            if (ip != null && (ip.startsWith("192.168.") || ip.startsWith("10.") || ip.startsWith("172."))) {
                                return ip
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
        
        return "127.0.0.1"
    }
    
    private fun startDiscovery() {
        while (running) {
            try {
                localIp = getLocalIpAddress()
                
                val message = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","port":$MESSAGE_PORT}"""
                val socket = DatagramSocket()
                socket.broadcast = true
                socket.soTimeout = 1000
                
                val packet = DatagramPacket(
                    message.toByteArray(),
                    message.length,
                    InetAddress.getByName("255.255.255.255"),
                    DISCOVERY_PORT
                )
                
                socket.send(packet)
                socket.close()
                
                val listenSocket = DatagramSocket(DISCOVERY_PORT)
                listenSocket.soTimeout = 1500
                
                val buffer = ByteArray(1024)
                val receivedPacket = DatagramPacket(buffer, buffer.size)
                
                try {
                    listenSocket.receive(receivedPacket)
                    val data = String(receivedPacket.data, 0, receivedPacket.length)
                    
                    try {
                        val json = JSONObject(data)
                        if (json.optString("type") == "announce") {
                            val nodeId = json.optString("node_id")
                            val wifiIp = json.optString("ip")
                            val hotspotIp = json.optString("hotspot_ip", "")
                            val senderIp = receivedPacket.address.hostAddress ?: ""
                            
                            if (nodeId != this.nodeId && wifiIp.isNotEmpty()) {
                                // Senders on these subnets are taken as reached through a hotspot
                                val isFromHotspotDevice = senderIp.startsWith("192.168.43.") || senderIp.startsWith("10.0.2.")
                                
                                val existingNeighbor = neighbors[nodeId]
                                if (existingNeighbor != null) {
                                    if (isFromHotspotDevice && existingNeighbor.hotspotIp.isEmpty()) {
                                        existingNeighbor.hotspotIp = wifiIp
                                    } else if (!isFromHotspotDevice && existingNeighbor.wifiIp.isEmpty()) {
                                        existingNeighbor.wifiIp = wifiIp
                                    }
                                    if (hotspotIp.isNotEmpty() && existingNeighbor.hotspotIp.isEmpty()) {
                                        existingNeighbor.hotspotIp = hotspotIp
                                    }
                                    existingNeighbor.lastSeen = System.currentTimeMillis()
                                } else {
                                    val finalWifiIp = if (!isFromHotspotDevice) wifiIp else ""
                                    val finalHotspotIp = if (isFromHotspotDevice || hotspotIp.isNotEmpty()) {
                                        if (hotspotIp.isNotEmpty()) hotspotIp else wifiIp
                                    } else ""
                                    neighbors[nodeId] = NeighborInfo(nodeId, finalWifiIp, finalHotspotIp, System.currentTimeMillis())
                                }
                                updateNeighborList()
                                runOnUiThread {
                                    if (!isTechnicalMode) {
                                        updateConnectionStatus()
                                    } else {
                                        statusText.text = "✅ Conectado: ${neighbors.size} dispositivos"
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                }
                listenSocket.close()
            } catch (e: Exception) {
                try {
                    Thread.sleep(1000)
                } catch (e: Exception) {
                }
            }
            
            try {
                Thread.sleep(DISCOVERY_INTERVAL)
            } catch (e: Exception) {
            }
        }
    }
}
