package com.dalrivo

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private var webServer: WebServer? = null
    private lateinit var webServerStatus: TextView
    private var webServerPort = 8080
    private var webServerFolder = ""

    private lateinit var webServerToggle: Switch
    private lateinit var webServerOpenBtn: Button
    private lateinit var advancedToggle: Switch
    private lateinit var advancedSection: LinearLayout
    private lateinit var portInput: EditText
    private lateinit var folderInput: EditText
    private lateinit var throttleInput: EditText
    private var isWebServerRunning = false
    private var useInternalFolder = false
    private var showServerLog = false
    
    // SAF (Storage Access Framework)
    private var webServerFolderUri: Uri? = null
    
    private val throttler = ResourceThrottler()
    private var throttlePercent = 20
    
    private fun saveAdvancedSettings() {
        val newPort = portInput.text.toString().toIntOrNull() ?: 8080
        // Unparsable input falls back to 8080 and 20. Throttle is clamped to 5..100, so "2"
        // becomes 5 and "150" becomes 100. The port gets no range check.
        val newThrottle = throttleInput.text.toString().toIntOrNull()?.coerceIn(5, 100) ?: 20
        
        webServerPort = newPort
        throttlePercent = newThrottle
        throttler.setThrottlePercent(throttlePercent)
        
        findViewById<TextView>(R.id.webServerPort).text = webServerPort.toString()
        
        getSharedPreferences("webserver_prefs", MODE_PRIVATE).edit()
            .putInt("port", webServerPort)
            .putString("folder", webServerFolder)
            .putString("folder_uri", webServerFolderUri?.toString())
            .putBoolean("use_internal", useInternalFolder)
            .putInt("throttle", throttlePercent)
            .apply()
        
        addMessage("💾 Configuración guardada")
        
        // A restart is needed for a new port or throttle to take effect in the running server.
        if (isWebServerRunning) {
            stopWebServer()
            startWebServer()
        }
    }

    private fun loadWebServerSettings() {
        val prefs = getSharedPreferences("webserver_prefs", MODE_PRIVATE)
        webServerPort = prefs.getInt("port", 8080)
        webServerFolder = prefs.getString("folder", "") ?: ""
        webServerFolderUri = prefs.getString("folder_uri", null)?.let { Uri.parse(it) }
        useInternalFolder = prefs.getBoolean("use_internal", false)
        throttlePercent = prefs.getInt("throttle", 20)
        showServerLog = prefs.getBoolean("show_log", false)
        
        // This applies only when nothing was ever chosen. It defaults to internal mode under the
        // app's external files dir.
        if (webServerFolder.isEmpty() && webServerFolderUri == null && !useInternalFolder) {
            val internalDir = getExternalFilesDir(null)
            webServerFolder = "${internalDir?.absolutePath}/dalrivo"
            useInternalFolder = true
        }
        
        portInput.setText(webServerPort.toString())
        folderInput.setText(webServerFolder)
        throttleInput.setText(throttlePercent.toString())
        
        // Internal mode shows the full path, SAF shows the URI's last segment (or "SAF" if that is
        // null), and anything else shows the stored path.
        val display = when {
            useInternalFolder -> webServerFolder
            webServerFolderUri != null -> webServerFolderUri?.lastPathSegment ?: "SAF"
            else -> webServerFolder
        }
        findViewById<TextView>(R.id.webServerPort).text = webServerPort.toString()
        findViewById<TextView>(R.id.webServerFolder).text = display
        
        throttler.setThrottlePercent(throttlePercent)
    }

    companion object {
        /**
         * This request code identifies the tree picker result when it returns to the activity.
         */
        private const val REQUEST_SAF_FOLDER = 200
    }

    private fun showFolderPicker() {
        // Get internal folder path
        val internalDir = getExternalFilesDir(null)
        val internalFolderPath = "${internalDir?.absolutePath}/dalrivo"
        val internalFolderExists = File(internalFolderPath).exists()
        
        // Build options list
        val options = mutableListOf<CharSequence>()
        options.add("📁 Carpeta externa (SAF)")
        
        // If internal folder exists, offer to copy it
        if (internalFolderExists) {
            options.add("📋 Copiar carpeta interna")
        }
        
        // Create new internal folder
        options.add("💾 Crear/Cambiar a carpeta interna")
        
        // Option to delete internal folder
        if (internalFolderExists) {
            options.add("🗑️ Borrar carpeta interna")
        }
        
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("Seleccionar Carpeta del Servidor")
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> selectExternalFolder()
                    // The options list is built dynamically, so the same index means different
                    // actions. If the internal folder exists, the list is [SAF, copy, create,
                    // delete]. If it doesn't, the list is [SAF, create], and index 1 means create.
                    1 -> {
                        if (internalFolderExists) {
                            // Copy internal to internal (different name)
                            copyInternalToInternal()
                        } else {
                            useInternalStorage()
                        }
                    }
                    // Indices 2 and 3 only exist when the internal folder exists, so they always
                    // mean create and delete.
                    2 -> useInternalStorage()  // Create new
                    3 -> deleteInternalFolder()
                }
            }
            .show()
    }
    
    private fun copyInternalToInternal() {
        addMessage("📋 Copiando carpeta interna...")
        
        thread {
            try {
                val internalDir = getExternalFilesDir(null)
                val sourceFolder = File(internalDir, "dalrivo")
                
                if (!sourceFolder.exists()) {
                    runOnUiThread { addMessage("❌ La carpeta interna no existe") }
                    return@thread
                }
                
                // Create new folder with unique name
                val destName = "dalrivo_copy_${System.currentTimeMillis()}"
                val destFolder = File(getExternalFilesDir(null), destName)
                
                // Copy files
                sourceFolder.copyRecursively(destFolder, overwrite = false)
                
                // Set as active
                webServerFolder = destFolder.absolutePath
                useInternalFolder = true
                webServerFolderUri = null
                
                runOnUiThread {
                    findViewById<TextView>(R.id.webServerFolder).text = destFolder.absolutePath
                    addMessage("✅ Carpeta copiada a: ${destFolder.name}")
                    
                    // Restarting makes the running server serve the newly selected folder.
                    if (isWebServerRunning) {
                        stopWebServer()
                        startWebServer()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { addMessage("❌ Error al copiar: ${e.message}") }
            }
        }
    }
    
    private fun selectExternalFolder() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        startActivityForResult(intent, REQUEST_SAF_FOLDER)
    }
    
    private fun useInternalStorage() {
        addMessage("📋 Configurando carpeta interna...")
        
        thread {
            try {
                val internalDir = getExternalFilesDir(null)
                val folder = File(internalDir, "dalrivo")
                
                // mkdirs failing is not checked here. startWebServer verifies the folder exists
                // and is readable before serving.
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                
                // Set as active
                useInternalFolder = true
                webServerFolderUri = null
                webServerFolder = folder.absolutePath
                
                runOnUiThread {
                    findViewById<TextView>(R.id.webServerFolder).text = folder.absolutePath
                    addMessage("✅ Carpeta interna configurada")
                    addMessage("📁 Ruta: ${folder.absolutePath}")
                    
                    if (isWebServerRunning) {
                        stopWebServer()
                        startWebServer()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { addMessage("❌ Error: ${e.message}") }
            }
        }
    }
    
    private fun deleteInternalFolder() {
        // Show confirmation
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("Borrar Carpeta Interna")
            .setMessage("¿Estás seguro de borrar la carpeta interna?")
            .setPositiveButton("Sí, borrar") { _, _ ->
                thread {
                    try {
                        val internalDir = getExternalFilesDir(null)
                        val folder = File(internalDir, "dalrivo")
                        
                        if (folder.exists()) {
                            // The running server is not stopped. The folder is recreated by mkdirs
                            // on the next startWebServer in internal mode.
                            folder.deleteRecursively()
                        }
                        
                        runOnUiThread {
                            // Reset to internal anyway (recreate on start)
                            useInternalFolder = true
                            webServerFolder = folder.absolutePath
                            findViewById<TextView>(R.id.webServerFolder).text = "📁 Carpeta interna borrada"
                            addMessage("🗑️ Carpeta interna borrada")
                        }
                    } catch (e: Exception) {
                        runOnUiThread { addMessage("❌ Error al borrar: ${e.message}") }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
    
    private fun isPortInUse(port: Int): Boolean {
        return try {
            ServerSocket(port).close()
            false
        } catch (e: Exception) {
            true
        }
    }

    private fun startWebServer() {
        try {
            val port = webServerPort.toString().toIntOrNull() ?: 8080
            
            // This clears any previous instance before probing, so the old server's own port is
            // not counted as busy. stopWebServer also sleeps 300 ms and logs a stop message.
            stopWebServer()
            
            // Check if port is in use, try others
            var actualPort = port
            var attempts = 0
            // A port counts as in use if binding a ServerSocket to it throws for any reason. Once
            // 100 increments are reached, the start is reported as failed, so only port to port+99
            // can be used. For example, starting from 8080, the last accepted port is 8179.
            while (isPortInUse(actualPort) && attempts < 100) {
                actualPort++
                attempts++
            }
            
            if (attempts >= 100) {
                addMessage("❌ No se encontró puerto disponible")
                // Unchecking the switch fires its change listener, which calls stopWebServer, but
                // only if the switch was checked.
                webServerToggle.isChecked = false
                return
            }
            
            // Check folder accessibility
            val folderValid = if (useInternalFolder) {
                val internalDir = getExternalFilesDir(null)
                val folder = File(internalDir, "dalrivo").also { if (!it.exists()) it.mkdirs() }
                val accessible = folder.exists() && folder.canRead()
                // In internal mode the served folder is always <external files>/dalrivo. Any
                // other path held in webServerFolder, such as a dalrivo_copy_ folder, is replaced
                // here.
                webServerFolder = folder.absolutePath
                accessible
            } else if (webServerFolderUri != null) {
                // SAF - check the tree is an existing directory
                try {
                    // fromTreeUri can return null, and access to the tree can throw. Both are
                    // treated as an inaccessible folder.
                    val docFile = DocumentFile.fromTreeUri(this, webServerFolderUri!!)
                    docFile != null && docFile.exists() && docFile.isDirectory
                } catch (e: Exception) {
                    false
                }
            } else {
                // Regular file
                val folderFile = File(webServerFolder)
                folderFile.exists() && folderFile.canRead()
            }
            
            if (!folderValid) {
                addMessage("❌ Carpeta no accesible")
                webServerToggle.isChecked = false
                return
            }
            
            // This stores the port actually bound, so openBrowser passes the working port rather
            // than the requested one.
            webServerPort = actualPort
            
            // Start server with appropriate parameters
            val safUri = webServerFolderUri
            // The SAF tree is used only when not in internal mode. Internal mode wins even if a
            // URI is still stored.
            webServer = if (safUri != null && !useInternalFolder) {
                WebServer(actualPort, webServerFolder, safUri, this)
            } else if (useInternalFolder) {
                val internalDir = getExternalFilesDir(null)
                val folder = File(internalDir, "dalrivo")
                WebServer(actualPort, folder.absolutePath)
            } else {
                WebServer(actualPort, webServerFolder)
            }
            webServer?.start()
            
            // Wait for server to start
            Thread.sleep(200)
            
            isWebServerRunning = true
            
            webServerStatus.text = "▶ Puerto: $actualPort"
            webServerStatus.setTextColor(getColor(R.color.white))
            webServerToggle.isChecked = true
            addMessage("🌐 Servidor iniciado en puerto $actualPort")
            addMessage("🌐 Carpeta: $webServerFolder")
            startLogUpdater()
        } catch (e: Exception) {
            addMessage("❌ Error al iniciar servidor: ${e.message}")
            webServerToggle.isChecked = false
            isWebServerRunning = false
        }
    }

    fun stopWebServer() {
        try {
            webServer?.stop()
            webServer = null
            isWebServerRunning = false
            
            // Wait for port to be released
            Thread.sleep(300)
            
            webServerStatus.text = "⏹ Detenido"
            webServerStatus.setTextColor(getColor(android.R.color.holo_red_light))
            addMessage("⏹ Servidor detenido")
        } catch (e: Exception) {
            addMessage("❌ Error al detener servidor: ${e.message}")
        }
    }

    private fun openBrowser() {
        if (!isWebServerRunning) {
            addMessage("⚠️ Inicia el servidor primero")
            return
        }
        val intent = Intent(this, WebPreviewActivity::class.java)
        intent.putExtra("port", webServerPort)
        startActivity(intent)
        addMessage("🌐 Abriendo vista previa...")
    }

    private fun setupWebServerUI() {
        webServerToggle.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Start server
                startWebServer()
            } else {
                // Stop server only
                stopWebServer()
            }
        }

        webServerOpenBtn.setOnClickListener { openBrowser() }

        findViewById<Button>(R.id.webServerFolderBtn).setOnClickListener { showFolderPicker() }

        advancedToggle.setOnCheckedChangeListener { _, isChecked ->
            advancedSection.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<Button>(R.id.saveAdvancedBtn).setOnClickListener {
            saveAdvancedSettings()
        }
    }
}
