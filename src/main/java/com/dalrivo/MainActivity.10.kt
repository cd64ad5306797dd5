package com.dalrivo

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    // Node identity
    private var nodeId = ""

    private var hotspotIp = ""

    // Neighbor tracking — stores both WiFi and hotspot IPs
    data class NeighborInfo(
        var nodeId: String = "",
        var wifiIp: String = "",
        var hotspotIp: String = "",
        var lastSeen: Long = 0
    ) {
        /**
         * Prefers the WiFi address and falls back to the hotspot address only when wifiIp is
         * empty, so this is empty only when both are empty.
         */
        val primaryIp: String get() = if (wifiIp.isNotEmpty()) wifiIp else hotspotIp
    }

    // File transfer tracking
    data class IncomingFileRequest(
        val id: String,
        val senderIp: String,
        val senderName: String,
        val fileName: String,
        val fileSize: Long,
        var accepted: Boolean = false,
        var data: String = ""
    ) {
        fun accept() {
            accepted = true
        }

        /**
         * This restores the default, so a denied request reads the same as one never answered, and
         * any received data stays in place.
         */
        fun deny() {
            accepted = false
        }
    }

    data class OutgoingFileRequest(
        val id: String,
        val targetIp: String,
        val targetName: String,
        val fileName: String,
        val fileSize: Long,
        var accepted: Boolean = false
    ) {
        /**
         * Once set, accepted has no way back to false.
         */
        fun accept() {
            accepted = true
        }
    }

    // Received folder tracking
    data class ReceivedFolder(
        val name: String,
        val path: String,
        val receivedAt: Long = System.currentTimeMillis()
    )

    // Transfer history record
    data class TransferRecord(
        val id: String,
        val fileName: String,
        val fileSize: Long,
        val direction: String,
        val targetDevice: String,
        val status: String,
        val timestamp: Long = System.currentTimeMillis()
    )
}
