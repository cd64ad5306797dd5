package com.dalrivo

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

private lateinit var foldersAdapter: ArrayAdapter<String>
private lateinit var foldersCount: TextView
    private var isTechnicalMode = false  // false = modo usuario, true = modo técnico
    var isWebServerRunning = false
    private lateinit var logTextView: TextView
    private var showServerLog = false
    private var webServer: WebServer? = null

    // Datos principales
    val neighbors = mutableMapOf<String, NeighborInfo>()
    var webServerFolder: String? = null
    private val selectedFileUris = mutableListOf<Uri>()

    // Lista de carpetas recibidas para gestionar
    private val allReceivedFolders = mutableListOf<ReceivedFolder>()
    private val folderItems = mutableListOf<String>()  // Para mostrar en la lista

    private fun startLogUpdater() {
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                if (isWebServerRunning && showServerLog) {
                    val recentLogs = webServer?.getLog()?.take(10)
                    recentLogs?.joinToString("\n")?.let {
                        logTextView.text = it
                    }
                    // The runnable re-posts itself only while the server runs and the log is
                    // shown. Once either is false the loop ends for good, and only a new call to
                    // startLogUpdater restarts it.
                    handler.postDelayed(this, 2000)
                }
            }
        })
    }

    // === GESTIÓN DE CARPETAS ===

    private fun showFolderOptions(folder: ReceivedFolder) {
        val options = arrayOf(
            "🌐 Servir esta carpeta",
            "📂 Abrir ubicación",
            "🗑️ Eliminar"
        )

        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle(folder.name)
            .setItems(options) { _, which ->
                when (which) {
                    // These indexes follow the order of the options array above.
                    0 -> {
                        webServerFolder = folder.path
                        findViewById<TextView>(R.id.webServerFolder).text = folder.path
                        // A running server is stopped and started again after the folder change,
                        // and a stopped one stays stopped.
                        if (isWebServerRunning) {
                            stopWebServer()
                            startWebServer()
                        }
                        addMessage("📂 Sirviendo: ${folder.name}")
                    }
                    1 -> {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("file://${folder.path}"))
                            startActivity(intent)
                        } catch (e: Exception) {
                            addMessage("❌ No se pudo abrir: ${e.message}")
                        }
                    }
                    2 -> {
                        deleteFolder(folder)
                    }
                }
            }
            .show()
    }

    private fun deleteFolder(folder: ReceivedFolder) {
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("¿Eliminar carpeta?")
            .setMessage("¿Eliminar ${folder.name}?")
            .setPositiveButton("Eliminar") { _, _ ->
                try {
                    File(folder.path).deleteRecursively()
                    // The entry is removed from the list whether or not every file was actually
                    // deleted.
                    allReceivedFolders.remove(folder)
                    updateFoldersList()
                    addMessage("🗑️ Carpeta eliminada")
                } catch (e: Exception) {
                    addMessage("❌ Error al eliminar: ${e.message}")
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

private fun updateFoldersList() {
    // The list is rebuilt from all folders, so any active filter query is dropped.
    folderItems.clear()
    folderItems.addAll(allReceivedFolders.map { "📁 ${it.name}" })
    foldersAdapter.notifyDataSetChanged()
    
    // The count is always the total, even while a filter is narrowing the list.
    foldersCount.text = "(${allReceivedFolders.size})"
}

/**
 * An empty query shows every folder. Matching ignores case and searches the whole name.
 */
private fun filterFolders(query: String) {
    folderItems.clear()
    if (query.isEmpty()) {
        folderItems.addAll(allReceivedFolders.map { "📁 ${it.name}" })
    } else {
        val filtered = allReceivedFolders.filter { 
            it.name.contains(query, ignoreCase = true)
        }.map { "📁 ${it.name}" }
        folderItems.addAll(filtered)
    }
    foldersAdapter.notifyDataSetChanged()
}

    fun addReceivedFolder(name: String, path: String) {
        allReceivedFolders.add(ReceivedFolder(name, path))
        val current = allReceivedFolders.toList()
        allReceivedFolders.clear()
        allReceivedFolders.addAll(current)
        updateFoldersList()
        addMessage("📥 Carpeta recibida: $name")
    }

    private fun showFloatingMenu() {
        val technicalStatus = if (isTechnicalMode) "👤 Modo Simple" else "⚙️ Modo Técnico"
        val options = arrayOf(
            "📁 Crear Sala",
            "📤 Enviar Carpeta",
            "📎 Enviar Archivos (múltiple)",
            "📋 Historial Transferencias",
            "📞 Llamada/Vídeo",
            "🔄 Escanear Red",
            technicalStatus,
            "ℹ️ Info"
        )

        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("💬 Menú WiFi Mesh")
            .setItems(options) { _, which ->
                when (which) {
                    // These indexes follow the order of the options array. Index 6 switches mode,
                    // and its label shows the mode you would switch to.
                    0 -> showCreateRoomDialog()
                    1 -> showSendFolderDialog()
                    2 -> showMultiFilePicker()
                    3 -> showTransferHistory()
                    4 -> showCallDialog()
                    5 -> { addMessage("🔄 Escaneando red local..."); startPeriodicAnnounce() }
                    6 -> toggleTechnicalMode()
                    7 -> showInfoDialog()
                }
            }
            .show()
    }

    // === ENVÍO DE CARPETAS ===

    private fun showSendFolderDialog() {
        // The check runs before the picker opens, so the user is never asked for a folder with
        // nobody to send it to.
        if (neighbors.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // Request code 100 marks this tree pick when its result returns.
        startActivityForResult(intent, 100)
    }

    private fun showDeviceSelectionDialog(selectedFolderUri: String?, selectedFolderName: String) {
        val deviceNames = neighbors.keys.toList()
        if (deviceNames.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        // All entries start unchecked, and the callback keeps this array in step with the
        // checkboxes.
        val checkedItems = BooleanArray(deviceNames.size)
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("Seleccionar dispositivos")
            .setMultiChoiceItems(deviceNames.toTypedArray(), checkedItems) { _, which, isChecked ->
                checkedItems[which] = isChecked
            }
            .setPositiveButton("📤 ENVIAR") { _, _ ->
                val targetDevices = deviceNames.filterIndexed { index, _ -> checkedItems[index] }
                if (targetDevices.isEmpty()) {
                    addMessage("⚠️ Selecciona al menos un dispositivo")
                    return@setPositiveButton
                }
                startSendingFolder(selectedFolderUri, selectedFolderName, targetDevices)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun showDeviceSelectionForFiles() {
        val deviceNames = neighbors.keys.toList()
        if (deviceNames.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        val checkedItems = BooleanArray(deviceNames.size)
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("Enviar ${selectedFileUris.size} archivo(s)")
            .setMultiChoiceItems(deviceNames.toTypedArray(), checkedItems) { _, which, isChecked ->
                checkedItems[which] = isChecked
            }
            .setPositiveButton("📤 ENVIAR") { _, _ ->
                val targetDevices = deviceNames.filterIndexed { index, _ -> checkedItems[index] }
                if (targetDevices.isEmpty()) {
                    addMessage("⚠️ Selecciona al menos un dispositivo")
                    return@setPositiveButton
                }
                // Copy, since the selection is cleared while the sending threads still run
                startSendingFiles(selectedFileUris.toList(), targetDevices)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun startSendingFiles(uris: List<Uri>, targetDevices: List<String>) {
        if (uris.isEmpty()) {
            addMessage("❌ No hay archivos seleccionados")
            return
        }

        addMessage("📎 Enviando ${uris.size} archivos a ${targetDevices.size} dispositivo(s)...")

        for (deviceName in targetDevices) {
            // The device list was captured when the dialog opened. A neighbor that has left since
            // then is skipped without a message.
            val neighbor = neighbors[deviceName] ?: continue
            // Each device gets its own thread, and every thread reads the same URI list.
            thread { sendFilesToNeighbor(uris, this, neighbor, deviceName) }
        }

        // This runs right after the threads start, not after they finish. The message below
        // reports that sending began, not that it completed.
        selectedFileUris.clear()
        addMessage("✅ Archivos enviados")
    }

    private fun startSendingFolder(
        folderUri: String?,
        folderName: String,
        targetDevices: List<String>
    ) {
        if (folderUri == null) {
            addMessage("❌ Error: carpeta no seleccionada")
            return
        }

        addMessage("📦 Preparando carpeta: $folderName...")
        // The progress is set to 5% right away, before any work starts on the thread.
        updateFileProgress(5, "Preparando...")

        // The sending runs off the main thread so the UI stays responsive.
        thread {
            sendFolderToDevices(folderUri, this, folderName, targetDevices)
        }
    }

    // === FUNCIONES DE UTILIDAD ===

    fun copyUriToDirectory(uri: Uri, destDir: File) {
        try {
            val docFile = DocumentFile.fromTreeUri(this, uri)
            // This copies recursively. If fromTreeUri or listFiles returns null, nothing is
            // copied. An existing file with the same name is overwritten.
            docFile?.listFiles()?.forEach { file ->
                val fileName = file.name ?: "unknown"
                if (file.isDirectory) {
                    val subDir = File(destDir, fileName)
                    subDir.mkdirs()
                    copyUriToDirectory(file.uri, subDir)
                } else {
                    val destFile = File(destDir, fileName)
                    // A null stream skips that file without any message.
                    contentResolver.openInputStream(file.uri)?.use { input ->
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
