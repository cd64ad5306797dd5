package com.dalrivo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private var isTechnicalMode = false
    private var isFullscreenChat = false

    private lateinit var technicalSection: LinearLayout

    private lateinit var channelManager: ChannelManager
    private lateinit var roomManager: RoomManager
    private lateinit var channelSpinner: Spinner
    private val channelItems = mutableListOf<String>()
    val neighbors = mutableMapOf<String, NeighborInfo>()

    private var webServerFolderUri: Uri? = null
    var webServerFolder: String? = null
    var isWebServerRunning = false
    var useInternalFolder = false

    private val selectedFileUris = mutableListOf<Uri>()

    private val transferHistory = mutableListOf<TransferRecord>()
    private lateinit var transferCount: TextView
    private lateinit var transferAdapter: ArrayAdapter<String>
    private val transferItems = mutableListOf<String>()

    /**
     * Converts dp to pixels, truncating the result. For example, 16 dp at density 2.625 gives 42
     * px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK, and unknown request codes, are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            val treeUri = data?.data
            if (treeUri != null) {
                // The path segment of a tree URI usually has the form "volume:path", so
                // "primary:Music" gives the folder name "Music". A segment without ':' is used
                // whole.
                val pathSegments = treeUri.lastPathSegment ?: "folder"
                val folderName = pathSegments.substringAfterLast(':')
                showDeviceSelectionDialog(treeUri.toString(), folderName)
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            val clipData = data?.clipData
            // clipData is set when several files are picked. A single pick may arrive only in
            // data.data.
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri
                    selectedFileUris.add(uri)
                }
            } else if (data != null) {
                val uri = data.data
                if (uri != null) {
                    selectedFileUris.add(uri)
                }
            }
            if (selectedFileUris.isNotEmpty()) {
                val names =
                        selectedFileUris.joinToString(", ") { it.lastPathSegment ?: "archivo" }
                addMessage("📎 ${selectedFileUris.size} archivos seleccionados: $names")
                showDeviceSelectionForFiles()
            } else {
                addMessage("❌ No se seleccionaron archivos")
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                val takeFlags: Int =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // Keeps read/write access to the folder across restarts, so the server can use it
                // later.
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                webServerFolderUri = uri
                // Update path text
                webServerFolder = uri.lastPathSegment ?: "/"
                useInternalFolder = false
                findViewById<TextView>(R.id.webServerFolder).text = webServerFolder
                addMessage("📂 Carpeta SAF configurada")
                addMessage("🔗 URI: $webServerFolderUri")

                // If server is running, restart it to apply the new folder
                if (isWebServerRunning) {
                    stopWebServer()
                    startWebServer()
                }
            }
        }
    }

    /**
     * The flag is set when the fullscreen chat is launched and cleared only by the next call.
     * Calls therefore alternate between launching it and just clearing the flag.
     */
    private fun toggleFullscreenChat() {
        if (isFullscreenChat) {
            isFullscreenChat = false
        } else {
            isFullscreenChat = true
            val intent = Intent(this, ChatFullscreenActivity::class.java)
            startActivity(intent)
        }
    }

    private fun toggleTechnicalMode() {
        isTechnicalMode = !isTechnicalMode

        // Show/hide technical section
        technicalSection.visibility = if (isTechnicalMode) View.VISIBLE else View.GONE

        // Log event
        val modeText = if (isTechnicalMode) "Modo Técnico activado" else "Modo Simple activado"
        addMessage(
                if (isTechnicalMode) "⚙️ $modeText - Toca el menú para volver"
                else "👤 $modeText - Toca el menú para configurar"
        )

        // Update status
        if (isTechnicalMode) {
            // Technical mode replaces the connection status. Leaving it recomputes the status from
            // neighbors.
            statusText.text = "⚙️ Modo Técnico"
        } else {
            updateConnectionStatus()
        }
    }

    private fun updateConnectionStatus() {
        val count = neighbors.size
        statusText.text =
                when (count) {
                    0 -> "💬 Sin dispositivos cerca"
                    1 -> "✅ 1 dispositivo conectado"
                    else -> "✅ $count dispositivos conectados"
                }
    }

    private fun showCreateChannelDialog() {
        val input = EditText(this)
        input.hint = "Nombre del canal"
        AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle("Nuevo Canal")
                .setView(input)
                .setPositiveButton("Crear") { _, _ ->
                    val name = input.text.toString().trim()
                    if (name.isNotEmpty()) {
                        channelManager.addChannel(name)
                        updateChannelList()
                        // Relies on updateChannelList having put the new name into channelItems.
                        // Otherwise indexOf returns -1.
                        channelSpinner.setSelection(channelItems.indexOf(name))
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
    }

    private fun showCreateRoomDialog() {
        if (neighbors.isEmpty()) {
            AlertDialog.Builder(this, R.style.FuturisticDialog)
                    .setTitle("Crear Sala")
                    .setMessage("No hay dispositivos disponibles para crear una sala.")
                    .setPositiveButton("OK", null)
                    .show()
            return
        }

        // The key order is fixed here, so checkedItems[i] always refers to deviceNames[i], even if
        // neighbors changes while the dialog is open.
        val deviceNames = neighbors.keys.toTypedArray()
        val checkedItems = BooleanArray(deviceNames.size)

        AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle("Seleccionar Miembros")
                .setMultiChoiceItems(deviceNames, checkedItems) { _, which, isChecked ->
                    checkedItems[which] = isChecked
                }
                .setPositiveButton("Crear") { _, _ ->
                    val selectedMembers =
                            deviceNames.filterIndexed { index, _ -> checkedItems[index] }
                    if (selectedMembers.isEmpty()) {
                        Toast.makeText(this, "Selecciona al menos un dispositivo", Toast.LENGTH_SHORT)
                                .show()
                        // Leaves only this click handler. The dialog still closes and no room is
                        // created.
                        return@setPositiveButton
                    }

                    // Ask for room name
                    val input = EditText(this)
                    input.hint = "Nombre de la sala"
                    AlertDialog.Builder(this, R.style.FuturisticDialog)
                            .setTitle("Nombre de la Sala")
                            .setView(input)
                            .setPositiveButton("Crear") { _, _ ->
                                val roomName = input.text.toString().trim()
                                // A blank name silently skips room creation, and the chosen
                                // members are discarded.
                                if (roomName.isNotEmpty()) {
                                    roomManager.createRoom(roomName, selectedMembers)
                                    updateChannelList()
                                    addMessage(
                                            "📁 Sala '$roomName' creada con ${selectedMembers.size} miembros"
                                    )
                                }
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                }
                .setNegativeButton("Cancelar", null)
                .show()
    }

    private fun showFileTransferDialog() {
        // Open file picker
        val intent =
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                }
        startActivityForResult(Intent.createChooser(intent, "Seleccionar archivo"), 200)
    }

    // ============== MULTI-FILE SELECTION ==============

    private fun showMultiFilePicker() {
        if (neighbors.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        // Cleared before launching the picker, so the result for request 102 holds only this pick,
        // not files from earlier picks.
        selectedFileUris.clear()

        val intent =
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    type = "*/*"
                }
        startActivityForResult(intent, 102)
    }

    // ============== TRANSFER HISTORY UI ==============

    private fun showTransferHistory() {
        if (transferHistory.isEmpty()) {
            addMessage("📋 No hay transferencias")
            return
        }

        val historyText =
                transferHistory.take(20).joinToString("\n") { record ->
                    val dir = if (record.direction == "sent") "📤 Enviado" else "📥 Recibido"
                    // An unknown status shows ⏰. Failed and rejected share ❌.
                    val statusIcon =
                            when (record.status) {
                                "completed" -> "✅"
                                "failed" -> "❌"
                                "rejected" -> "❌"
                                else -> "⏰"
                            }
                    "$dir $statusIcon ${record.fileName} → ${record.targetDevice}"
                }

        AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle("📋 Historial de Transferencias")
                .setMessage(historyText)
                .setPositiveButton("OK", null)
                .setNegativeButton("🗑️ Limpiar") { _, _ ->
                    transferHistory.clear()
                    updateTransferList()
                    addMessage("📋 Historial limpiado")
                }
                .show()
    }

    private fun showTransferOptions(record: TransferRecord) {
        val options = arrayOf("📄 Ver ubicación", "🗑️ Eliminar del historial")
        AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle(record.fileName)
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> {
                            val msg =
                                    if (record.direction == "sent") "Enviado a"
                                    else "Recibido de"
                            addMessage("$msg: ${record.targetDevice}")
                        }
                        1 -> {
                            transferHistory.remove(record)
                            updateTransferList()
                        }
                    }
                }
                .show()
    }

    private fun updateTransferList() {
        transferItems.clear()

        transferItems.addAll(
                transferHistory.take(10).map { record ->
                    val dir = if (record.direction == "sent") "📤" else "📥"
                    // Only completed and rejected get their own icon here. Any other status,
                    // including failed, shows ⏰.
                    val status =
                            when (record.status) {
                                "completed" -> "✅"
                                "rejected" -> "❌"
                                else -> "⏰"
                            }
                    "$dir ${record.fileName} $status"
                }
        )

        transferAdapter.notifyDataSetChanged()
        // Shows the full history size, while the list holds at most 10 items.
        transferCount.text = "(${transferHistory.size})"
    }

    fun addTransferRecord(record: TransferRecord) {
        // Newest records go first, so take(10) and take(20) elsewhere show the most recent ones.
        // Past 100 entries, the oldest (last) entry is dropped.
        transferHistory.add(0, record)
        if (transferHistory.size > 100) {
            transferHistory.removeAt(transferHistory.size - 1)
        }
        // Can be called off the main thread, so the adapter and count updates are posted to it.
        runOnUiThread { updateTransferList() }
    }

    // ============== CALL UI ==============

    private fun showCallDialog() {
        val rooms = roomManager.getRooms()
        if (rooms.isEmpty()) {
            addMessage("📞 No hay salas creadas. Crea una sala primero.")
            return
        }

        val roomNames = rooms.values.map { it.name }.toTypedArray()
        AlertDialog.Builder(this, R.style.FuturisticDialog)
                .setTitle("📞 Seleccionar sala para llamada")
                .setItems(roomNames) { _, which ->
                    val room = rooms.values.toList()[which]
                    if (room.members.isEmpty()) {
                        addMessage("📞 La sala no tiene miembros")
                        return@setItems
                    }

                    // Ask call type
                    val callTypes = arrayOf("📞 Llamada de voz", "📹 Videollamada")
                    AlertDialog.Builder(this, R.style.FuturisticDialog)
                            .setTitle("📞 ${room.name}")
                            .setItems(callTypes) { _, type ->
                                val callType = if (type == 0) "audio" else "video"
                                startCall(room, callType)
                            }
                            .show()
                }
                .show()
    }

    private fun startCall(room: RoomInfo, callType: String) {
        // All members receive the same id for this call. Two calls started in the same millisecond
        // would share an id.
        val callId = "call_${System.currentTimeMillis()}"
        addMessage("📞 Iniciando $callType en '${room.name}'...")

        // Notify all members
        for (member in room.members) {
            // Members that are not currently in neighbors are skipped without any message.
            val neighbor = neighbors[member]
            if (neighbor != null) {
                // One thread per member, so a slow neighbor holds up neither the UI nor the other
                // calls.
                thread {
                    callNeighbor(neighbor, this@MainActivity, member, callId, callType, room)
                }
            }
        }
    }

    private fun callNeighbor(
            neighbor: NeighborInfo,
            callback: Any,
            deviceName: String,
            callId: String,
            callType: String,
            room: RoomInfo
    ) {}
}
