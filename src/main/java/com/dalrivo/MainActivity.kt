/*
 * Runs a local-network messaging node from one Android screen. It broadcasts UDP announces and
 * listens for the announces of other nodes to build a neighbour table. It accepts messages on one
 * message port: TCP connections carry chat and folder messages into processMessage, and the UDP
 * server dispatches chat, file and call messages by their "type". Received chat messages are
 * stored and flooded onward until a hop limit, and their ids are kept so that copies which loop
 * back are dropped. The same screen also drives an HTTP server over a chosen folder, a hotspot
 * "repeater" started through reflection, channels and rooms, and a transfer history. onCreate sets
 * running before it starts the worker threads, and onDestroy clears running and closes the sockets
 * so that those loops end.
 */
package com.dalrivo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Holds all of its state in fields that the UI thread and the worker threads started here both
 * read and write. Each worker loop tests running on every pass, so these loops last until
 * onDestroy clears it.
 */
class MainActivity : AppCompatActivity() {

    // Sockets for discovery (UDP) and messaging (TCP)
    private var udpSocket: DatagramSocket? = null
    /**
     * Bound by startTcpServer. onDestroy closes it, which makes a pending accept throw, so the
     * accept loop can see that running is false and end.
     */
    private var tcpServer: ServerSocket? = null

    // Protocol ports used by the mesh
    private val DISCOVERY_PORT = Config.DISCOVERY_PORT
    /**
     * internal, so other classes in the module can read it. The TCP server, the UDP server and
     * every outgoing message use this one port number.
     */
    internal val MESSAGE_PORT = Config.MESSAGE_PORT

    // Discovery interval (ms) and hop limit
    private val DISCOVERY_INTERVAL = 3000L
    /**
     * A received chat message is relayed only while its hops field is below this limit. A message
     * leaves its sender with hops 0, and receivers that see hops 0 to 4 relay it with the value
     * raised by one. A copy that arrives with hops 5 is shown but not relayed, so a message makes
     * at most five relays beyond its sender.
     */
    private val MAX_HOPS = 5

    // --- UI references ---
    private lateinit var statusText: TextView
    private lateinit var myDeviceInfo: TextView
    private lateinit var repeaterOptions: RadioGroup
    private lateinit var repeaterOptionBoth: RadioButton
    private lateinit var repeaterOptionAuto: RadioButton
    private lateinit var repeaterOptionManual: RadioButton
    private lateinit var repeaterInfo: TextView
    private lateinit var repeaterStatus: TextView

    // --- State ---
    private var isRepeaterMode = false
    /**
     * While this is true, the announce loop and the discovery loop write network detail into
     * statusText instead of the neighbour count from updateConnectionStatus.
     */
    private var isTechnicalMode = false
    private var isFullscreenChat = false
    private lateinit var fullscreenChatButton: Button
    private lateinit var messageSection: FrameLayout
    private lateinit var technicalSection: LinearLayout
    private lateinit var advancedSection: LinearLayout
    private lateinit var logSection: LinearLayout
    /**
     * Loaded from the "show_log" preference. startLogUpdater keeps polling only while this flag
     * and isWebServerRunning are both true.
     */
    private var showServerLog = false
    private lateinit var advancedToggle: Switch
    private lateinit var logTextView: TextView
    private lateinit var encryptionSwitch: Switch
    private lateinit var encryptionKey: EditText
    /**
     * Follows encryptionSwitch. sendMessage encrypts only while this is on, and loadChannelHistory
     * decrypts stored messages only while this is on.
     */
    private var isEncryptionEnabled = false

    private lateinit var neighborAdapter: ArrayAdapter<String>
    private lateinit var neighborListView: ListView
    private lateinit var messageAdapter: ArrayAdapter<String>
    private lateinit var messageListView: ListView
    private lateinit var channelSpinner: Spinner
    private lateinit var channelAdapter: ArrayAdapter<String>
    private lateinit var addChannelButton: Button

    private lateinit var floodingSwitch: Switch
    private lateinit var repeaterSwitch: Switch
    private lateinit var messageInput: EditText
    private lateinit var sendButton: Button

    /**
     * 1 is manual, 2 is automatic and 3 is automatic with a manual fallback, as dispatched by
     * startRepeater. A radio id that is not recognised maps to 1.
     */
    private var selectedRepeaterOption = 1
    /**
     * Set from getHotspotIpAddress once the hotspot has started, and sent as "repeater_ip" in the
     * repeater announces.
     */
    private var hotspotIp = ""
    /**
     * Held from onStarted until stopRepeater, onStopped or onDestroy closes or clears it.
     */
    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null

    /**
     * Refreshed on each pass of the announce loop and the discovery loop, so announces follow a
     * change of network. File requests send it as "sender" so that the receiver knows which
     * address should get the answer.
     */
    private var localIp: String = ""
    /**
     * Random for each launch (see initNetwork), so a restarted app reaches other nodes as a new
     * neighbour. It is the sender name on messages and the prefix of every message id.
     */
    internal var nodeId: String = ""
    /**
     * Gates both the sending of this node's own messages and the relaying of received ones. While
     * it is off, sendMessage only stores the message and shows it here.
     */
    private var isFloodingEnabled = true

    // Neighbor and message data structures
    internal val neighbors = mutableMapOf<String, NeighborInfo>()
    /**
     * These lists back their adapters directly, so each change to a list has to be followed by
     * notifyDataSetChanged on the matching adapter.
     */
    private val neighborItems = mutableListOf<String>()
    private val messageItems = mutableListOf<String>()
    private val channelItems = mutableListOf<String>()
    private lateinit var roomManager: RoomManager
    private lateinit var channelManager: ChannelManager

    // Sent message IDs and message history
    private val sentIds = mutableSetOf<String>()
    private lateinit var messageHistory: MessageHistory

    // Worker lifecycle
    private var running = false

    // --- Folder transfer UI ---
    private lateinit var foldersToggle: Switch
    private lateinit var foldersCount: TextView
    private lateinit var foldersSection: LinearLayout
    private lateinit var foldersSearchInput: EditText
    private lateinit var foldersListView: ListView
    private lateinit var foldersAdapter: ArrayAdapter<String>
    /**
     * Holds only display strings. updateFoldersList and filterFolders rebuild it from
     * allReceivedFolders.
     */
    private val folderItems = mutableListOf<String>()
    private lateinit var transferCount: TextView
    private lateinit var transferSection: LinearLayout
    private lateinit var transferListView: ListView
    private lateinit var transferAdapter: ArrayAdapter<String>
    /**
     * Shows at most the ten newest records, while transferCount shows the size of the whole
     * history.
     */
    private val transferItems = mutableListOf<String>()

    // --- Menu button ---
    private lateinit var fabMenu: FloatingActionButton

    // --- Web server ---
    private var webServer: WebServer? = null
    private lateinit var webServerToggle: Switch
    private lateinit var webServerSection: LinearLayout
    private lateinit var webServerStatus: TextView
    private lateinit var webServerOpenBtn: Button
    /**
     * The first port tried. startWebServer may move it upward past busy ports and then stores the
     * port it actually bound.
     */
    private var webServerPort = 8080

    // Resource throttling
    private lateinit var portInput: EditText
    private lateinit var folderInput: EditText
    private lateinit var throttleInput: EditText
    /**
     * Passed to ZipHandler when a folder is compressed. saveAdvancedSettings and
     * loadWebServerSettings copy throttlePercent into it.
     */
    private val throttler = ResourceThrottler(20)

    // Pending file transfer requests
    private val pendingOutgoingFiles = mutableListOf<OutgoingFileRequest>()
    private val pendingIncomingFiles = mutableListOf<IncomingFileRequest>()
    /**
     * Only the most recent incoming request is held here. The dialog buttons and the dismiss
     * listener in handleIncomingFileRequest read this field.
     */
    private var currentPendingFile: IncomingFileRequest? = null
    /**
     * How long sendFilesToNeighbor waits for an answer to a file request before it records the
     * file as failed.
     */
    private var fileTransferTimeout = 20000 // 20 secs in ms

    // Selected file URIs
    private val selectedFileUris = mutableListOf<Uri>()

    // Transfer history
    private val transferHistory = mutableListOf<TransferRecord>()

    // Throttle percentage
    private var throttlePercent = 20

    // Use the app's internal folder
    private var useInternalFolder = false

    // Web server state tracking
    private var isWebServerRunning = false
    private var webServerFolder = ""
    private var webServerFolderUri: Uri? = null

    // All received folders
    private val allReceivedFolders = mutableListOf<ReceivedFolder>()

    /**
     * onActivityResult tells the picker results apart by these request codes.
     */
    companion object {
        // File picker request codes
        private const val REQUEST_FOLDER_PICKER = 100
        private const val REQUEST_FILE_PICKER = 101
        private const val REQUEST_MULTI_FILES = 102
        private const val REQUEST_SAF_FOLDER = 200
    }

    /**
     * The order of steps matters. initViews must bind the views and create the managers before
     * initNetwork and loadHistory use them, and running must be set before the loops start. The
     * periodic broadcast on the main looper starts one second later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Also creates the channel, room and history managers that loadHistory and sendMessage
        // read, so it has to run first.
        initViews()
        // Set before the worker threads are launched (initNetwork starts the announce loop), so
        // they can never read it as false at start-up.
        running = true
        initNetwork()
        // Replaces the message list with the stored history of the current channel.
        loadHistory()
        // Broadcasts this node's announce and listens on the discovery port, both from this one
        // thread.
        thread { startDiscovery() }
        // startTcpServer also starts the UDP server on its own thread, so both message servers
        // come from this call.
        thread { startTcpServer() }
        // A third announce source, beside continuousAnnounce and the sends inside startDiscovery.
        // It runs on the main looper every DISCOVERY_INTERVAL.
        Handler(Looper.getMainLooper()).postDelayed({ startPeriodicAnnounce() }, 1000)
    }

    /**
     * Binds the views, creates the adapters and managers, and wires every listener. The managers
     * are created before the channel adapter and updateChannelList because those read channel and
     * room names from them.
     */
    private fun initViews() {
        myDeviceInfo = findViewById(R.id.myDeviceInfo)
        statusText = findViewById(R.id.statusText)

        neighborListView = findViewById(R.id.neighborListView)

        messageListView = findViewById(R.id.messageListView)

        messageSection = findViewById(R.id.messageSection)

        // Canales
        channelSpinner = findViewById(R.id.channelSpinner)
        addChannelButton = findViewById(R.id.addChannelButton)

        // Control de mensajes
        encryptionSwitch = findViewById(R.id.encryptionSwitch)
        encryptionKey = findViewById(R.id.encryptionKey)
        floodingSwitch = findViewById(R.id.floodingSwitch)

        // Mensajería
        messageInput = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        fullscreenChatButton = findViewById(R.id.fullscreenChatButton)
        fabMenu = findViewById(R.id.fabMenu)

        // Sección de técnicas y Servidor Web
        technicalSection = findViewById(R.id.technicalSection)
        repeaterSwitch = findViewById(R.id.repeaterSwitch)
        webServerSection = findViewById(R.id.webServerSection)
        webServerStatus = findViewById(R.id.webServerStatus)
        webServerToggle = findViewById(R.id.webServerToggle)
        webServerOpenBtn = findViewById(R.id.webServerOpenBtn)

        advancedSection = findViewById(R.id.advancedSection)
        advancedToggle = findViewById(R.id.advancedToggle)
        portInput = findViewById(R.id.portInput)
        folderInput = findViewById(R.id.folderInput)
        throttleInput = findViewById(R.id.throttleInput)
        logTextView = findViewById(R.id.logTextView)

        // Sección de carpetas recibidas
        foldersSection = findViewById(R.id.foldersSection)
        foldersListView = findViewById(R.id.foldersListView)
        foldersCount = findViewById(R.id.foldersCount)

        // Repetidor
        repeaterStatus = findViewById(R.id.repeaterStatus)
        repeaterInfo = findViewById(R.id.repeaterInfo)
        repeaterOptions = findViewById(R.id.repeaterOptions)
        repeaterOptionManual = findViewById(R.id.repeaterOptionManual)
        repeaterOptionAuto = findViewById(R.id.repeaterOptionAuto)
        repeaterOptionBoth = findViewById(R.id.repeaterOptionBoth)

        // Adapters
        neighborAdapter = ArrayAdapter(this, R.layout.list_item_black, neighborItems)
        neighborListView.adapter = neighborAdapter

        messageAdapter = ArrayAdapter(this, R.layout.list_item_black, messageItems)
        messageListView.adapter = messageAdapter
        messageListView.isVerticalScrollBarEnabled = true

        // Gestores
        channelManager = ChannelManager(this)
        roomManager = RoomManager(this)
        messageHistory = MessageHistory(this)

        // Adapter para spinner de canales
        channelAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, channelItems)
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        channelSpinner.adapter = channelAdapter
        channelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing a channel makes it current for sendMessage and for folder sends, and
                // reloads the message list from that channel's history.
                if (position >= 0 && position < channelItems.size) {
                    channelManager.setCurrentChannel(channelItems[position])
                    loadChannelHistory(channelItems[position])
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        addChannelButton.setOnClickListener { showCreateChannelDialog() }

        // ========== TOGGLE DE CIFRADO ==========
        encryptionSwitch.setOnCheckedChangeListener { _, isChecked ->
            isEncryptionEnabled = isChecked
            // The key field shows only while encryption is on. Its text is read again on every
            // encrypt and decrypt, so editing it changes how later messages and reloaded history
            // decode.
            encryptionKey.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Toggle de Flooding
        floodingSwitch.setOnCheckedChangeListener { _, isChecked ->
            isFloodingEnabled = isChecked
            // The note goes through addMessage, so it also reaches the fullscreen chat queue.
            addMessage("Flooding: ${if (isChecked) "Activado" else "Desactivado"}")
        }

        // ========== REPETIDOR ==========
        repeaterSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Cuando se activa, mostrar opciones
                repeaterOptions.visibility = View.VISIBLE

                // Determinar qué opción usar
                val repeaterMode = when (repeaterOptions.checkedRadioButtonId) {
                    R.id.repeaterOptionManual -> 1
                    R.id.repeaterOptionAuto -> 2
                    R.id.repeaterOptionBoth -> 3
                    else -> 1
                }
                // The mode comes from the radio button checked at the moment the switch is turned
                // on. With no button checked it is option 1.
                selectedRepeaterOption = repeaterMode

                // The repeater starts at once only when fine location is already granted.
                // Otherwise onRequestPermissionsResult, with request code 1001, starts it after
                // the user answers.
                requestLocationPermissionAndStartRepeater()
            } else {
                // Ocultar opciones al desactivar
                repeaterOptions.visibility = View.GONE
                // Also reached when code elsewhere sets the switch to off, because setting
                // isChecked fires this listener whenever the state changes.
                stopRepeater()
            }
        }

        // Listener para cambio de opción del repetidor
        repeaterOptions.setOnCheckedChangeListener { _, checkedId ->
            selectedRepeaterOption = when (checkedId) {
                // Changing the option only stores it. A repeater that is already running keeps its
                // mode until the switch is turned off and on again.
                R.id.repeaterOptionManual -> 1
                R.id.repeaterOptionAuto -> 2
                R.id.repeaterOptionBoth -> 3
                else -> 1
            }
        }

        // Enviar mensaje
        sendButton.setOnClickListener {
            // Empty input is ignored. Text made only of spaces is still sent as it is.
            val msg = messageInput.text.toString()
            if (msg.isNotEmpty()) {
                sendMessage(msg)
                messageInput.text.clear()
            }
        }

        // Botón de chat en pantalla completa
        fullscreenChatButton.setOnClickListener {
            toggleFullscreenChat()
        }

        // Botón flotante de menú
        fabMenu.setOnClickListener {
            showFloatingMenu()
        }

        // Cargar configuración del servidor web
        loadWebServerSettings()

        // Configurar el servidor web
        setupWebServerUI()

        // Any text passed to this callback goes through sendMessage, so it is encrypted, stored
        // and flooded the same way as text typed here.
        ChatFullscreenManager.setSendMessageCallback { msg ->
            sendMessage(msg)
        }
        // A channel chosen in the fullscreen chat is selected here, and leaving it clears the flag
        // so the button opens it again.
        ChatFullscreenManager.setChannelCallback { channel ->
            runOnUiThread { channelSpinner.setSelection(channelItems.indexOf(channel)) }
        }
        ChatFullscreenManager.setExitCallback { isFullscreenChat = false }

        // ===== FOLDERS SECTION =====
        // Adapter para carpetas recibidas
        foldersAdapter = ArrayAdapter(this, R.layout.list_item_black, folderItems)
        foldersListView.adapter = foldersAdapter
        // The position indexes allReceivedFolders directly, and the bounds check ignores taps past
        // its end.
        foldersListView.setOnItemClickListener { _, _, position, _ ->
            if (position < allReceivedFolders.size) {
                val folder = allReceivedFolders[position]
                showFolderOptions(folder)
            }
        }

        // Búsqueda de carpetas
        foldersSearchInput = findViewById(R.id.foldersSearchInput)
        foldersSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit rebuilds the visible list from allReceivedFolders with a
                // case-insensitive substring match.
                filterFolders(s?.toString() ?: "")
            }
        })

        // ===== TRANSFER SECTION =====
        transferListView = findViewById(R.id.transferListView)
        transferCount = findViewById(R.id.transferCount)
        transferAdapter = ArrayAdapter(this, R.layout.list_item_black, transferItems)
        transferListView.adapter = transferAdapter
        // Rows are the first records of transferHistory in the same order, so a row's position is
        // also the record's index.
        transferListView.setOnItemClickListener { _, _, position, _ ->
            if (position < transferHistory.size) {
                val record = transferHistory[position]
                showTransferOptions(record)
            }
        }

        // Cargar canales
        updateChannelList()
    }

    /**
     * Reads the port and throttle inputs, applies them, saves every web server preference, and
     * restarts a running server so that a new port takes effect. A non-numeric port becomes 8080.
     * A throttle of 150 becomes 100, and a throttle of 2 becomes 5.
     */
    private fun saveAdvancedSettings() {
        val newPort = portInput.text.toString().toIntOrNull() ?: 8080
        // coerceIn clamps only a parsed number. Text that does not parse skips the clamp and uses
        // the default of 20.
        val newThrottle = throttleInput.text.toString().toIntOrNull()?.coerceIn(5, 100) ?: 20
        
        webServerPort = newPort
        throttlePercent = newThrottle
        throttler.throttlePercent = throttlePercent
        
        findViewById<TextView>(R.id.webServerPort).text = webServerPort.toString()
        
        // Writes the same keys that loadWebServerSettings reads. putString with a null URI removes
        // "folder_uri", so the next load finds no SAF folder.
        getSharedPreferences("webserver_prefs", MODE_PRIVATE).edit()
            .putInt("port", webServerPort)
            .putString("folder", webServerFolder)
            .putString("folder_uri", webServerFolderUri?.toString())
            .putBoolean("use_internal", useInternalFolder)
            .putInt("throttle", throttlePercent)
            .apply()
        
        addMessage("💾 Configuración guardada")
        
        // The restart runs on the UI thread and includes the sleeps inside stopWebServer and
        // startWebServer.
        if (isWebServerRunning) {
            stopWebServer()
            startWebServer()
        }
    }

    /**
     * Restores the saved settings into the fields, the input boxes and the labels. When nothing
     * has been saved yet, it switches to the "dalrivo" folder under the app's external files
     * directory.
     */
    private fun loadWebServerSettings() {
        val prefs = getSharedPreferences("webserver_prefs", MODE_PRIVATE)
        webServerPort = prefs.getInt("port", 8080)
        webServerFolder = prefs.getString("folder", "") ?: ""
        webServerFolderUri = prefs.getString("folder_uri", null)?.let { Uri.parse(it) }
        useInternalFolder = prefs.getBoolean("use_internal", false)
        throttlePercent = prefs.getInt("throttle", 20)
        showServerLog = prefs.getBoolean("show_log", false)
        
        // Reached only when there is no saved folder path, no SAF URI, and internal mode is off.
        if (webServerFolder.isEmpty() && webServerFolderUri == null && !useInternalFolder) {
            val internalDir = getExternalFilesDir(null)
            webServerFolder = "${internalDir?.absolutePath}/dalrivo"
            useInternalFolder = true
        }
        
        portInput.setText(webServerPort.toString())
        folderInput.setText(webServerFolder)
        throttleInput.setText(throttlePercent.toString())
        
        // The label shows a path in internal and plain-folder modes, and the last URI segment in
        // SAF mode, with "SAF" when there is no segment.
        val display = when {
            useInternalFolder -> webServerFolder
            webServerFolderUri != null -> webServerFolderUri?.lastPathSegment ?: "SAF"
            else -> webServerFolder
        }
        findViewById<TextView>(R.id.webServerPort).text = webServerPort.toString()
        findViewById<TextView>(R.id.webServerFolder).text = display
        
        // The throttler gets the saved percent, so folder compression follows the stored setting
        // from start-up.
        throttler.throttlePercent = throttlePercent
    }

    /**
     * Builds the option list so that item indexes depend on whether the internal folder exists.
     * When it exists, the items are SAF, copy, create/switch and delete (0 to 3). When it does
     * not, only SAF and create/switch remain (0 and 1). The click handler below depends on this
     * layout.
     */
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
                    // When the folder exists, index 1 is the copy item. Otherwise index 1 is the
                    // create/switch item, because the copy entry was left out.
                    1 -> {
                        if (internalFolderExists) {
                            // Copy internal to internal (different name)
                            copyInternalToInternal()
                        } else {
                            useInternalStorage()
                        }
                    }
                    // Index 2 exists only when the internal folder exists, and so does index 3
                    // below.
                    2 -> useInternalStorage()  // Create new
                    3 -> deleteInternalFolder()
                }
            }
            .show()
    }
    
    /**
     * On a worker thread, copies the internal folder to a new sibling named with the current time
     * in milliseconds, then serves the copy as a plain folder. Any error is reported through
     * addMessage.
     */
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
                // The name is new on each call, and copyRecursively with overwrite set to false
                // throws if a target file already exists. That exception reaches the catch below.
                val destFolder = File(getExternalFilesDir(null), destName)
                
                // Copy files
                sourceFolder.copyRecursively(destFolder, overwrite = false)
                
                // Set as active: served as a plain folder, since internal mode serves the
                // internal folder itself
                webServerFolder = destFolder.absolutePath
                useInternalFolder = false
                webServerFolderUri = null
                
                // The label, the messages and any restart are posted to the UI thread, because
                // stopWebServer and startWebServer write to views.
                runOnUiThread {
                    findViewById<TextView>(R.id.webServerFolder).text = destFolder.absolutePath
                    addMessage("✅ Carpeta copiada a: ${destFolder.name}")
                    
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
    
    /**
     * The result arrives in onActivityResult under REQUEST_SAF_FOLDER, where a persistable
     * permission is taken on the tree.
     */
    private fun selectExternalFolder() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        startActivityForResult(intent, REQUEST_SAF_FOLDER)
    }
    
    /**
     * Creates the internal folder when it is missing and switches the server to internal mode. The
     * fields are set on the worker thread, and the restart is posted to the UI thread.
     */
    private fun useInternalStorage() {
        addMessage("📋 Configurando carpeta interna...")
        
        thread {
            try {
                val internalDir = getExternalFilesDir(null)
                val folder = File(internalDir, "dalrivo")
                
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                
                // Set as active
                useInternalFolder = true
                // Clearing the URI leaves internal mode as the only choice the next startWebServer
                // can make.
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
    
    /**
     * Deletes the internal folder only after confirmation. Afterwards internal mode stays on with
     * the same path, and the next startWebServer recreates the folder with mkdirs.
     */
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
    
    /**
     * Probes a port by binding a ServerSocket to it and closing it. Any failure counts as in use,
     * whatever its cause.
     */
    private fun isPortInUse(port: Int): Boolean {
        return try {
            ServerSocket(port).close()
            false
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Stops any running server, looks for a free port counting up from webServerPort, and checks
     * the folder for the current mode. It then builds and starts a WebServer and updates the UI.
     * For example, if ports 8080 and 8081 are busy it binds 8082, and it stores 8082 so the next
     * start begins there.
     */
    private fun startWebServer() {
        try {
            val port = webServerPort
            
            stopWebServer()
            
            // Check if port is in use, try others
            var actualPort = port
            var attempts = 0
            // At most 100 steps are made. Starting from 8080, the highest port that can be used is
            // 8179.
            while (isPortInUse(actualPort) && attempts < 100) {
                actualPort++
                attempts++
            }
            
            if (attempts >= 100) {
                addMessage("❌ No se encontró puerto disponible")
                // Setting isChecked to false fires the toggle's listener when the state changes,
                // and that listener calls stopWebServer.
                webServerToggle.isChecked = false
                return
            }
            
            // Check folder accessibility
            val folderValid = if (useInternalFolder) {
                val internalDir = getExternalFilesDir(null)
                val folder = File(internalDir, "dalrivo").also { if (!it.exists()) it.mkdirs() }
                val accessible = folder.exists() && folder.canRead()
                // In internal mode the served folder is always <external files>/dalrivo; a copy
                // or a received folder is served in plain-folder mode instead.
                webServerFolder = folder.absolutePath
                accessible
            } else if (webServerFolderUri != null) {
                // SAF - check the tree is an existing directory
                try {
                    // fromTreeUri may throw for a URI that is not a tree, and the catch below
                    // counts that as not accessible.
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
            
            // Stored only after the folder check passes, so a failed start keeps the old port.
            webServerPort = actualPort
            
            // Start server with appropriate parameters
            val safUri = webServerFolderUri
            // A stored SAF URI is used only outside internal mode. Internal mode always serves the
            // internal folder, whatever the other fields hold.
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
            
            // Set after the 200 ms wait. The log poller and the restart handlers read this flag.
            isWebServerRunning = true
            
            webServerStatus.text = "▶ Puerto: $actualPort"
            webServerStatus.setTextColor(getColor(R.color.white))
            // When this runs from the toggle's own listener, the toggle is already on, so setting
            // it again does not fire the listener a second time.
            webServerToggle.isChecked = true
            addMessage("🌐 Servidor iniciado en puerto $actualPort")
            addMessage("🌐 Carpeta: $webServerFolder")
            // Each successful start begins a new log polling loop. The loop ends by itself once
            // the server stops or the log is hidden.
            startLogUpdater()
        } catch (e: Exception) {
            addMessage("❌ Error al iniciar servidor: ${e.message}")
            webServerToggle.isChecked = false
            isWebServerRunning = false
        }
    }

    /**
     * Stops the server, clears the running flag, waits 300 ms and updates the status label, all on
     * the calling thread. A restart calls this and then startWebServer, which calls it again, so
     * the UI thread sleeps 300 + 300 + 200 ms.
     */
    fun stopWebServer() {
        try {
            webServer?.stop()
            webServer = null
            // Cleared before the wait, so a log loop that runs in the meantime sees the server as
            // stopped and does not post again.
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

    /**
     * Opens the preview screen only while the server runs. The preview gets the port actually
     * bound, which may be higher than the one typed in.
     */
    private fun openBrowser() {
        if (!isWebServerRunning) {
            addMessage("⚠️ Inicia el servidor primero")
            return
        }
        val intent = Intent(this, WebPreviewActivity::class.java)
        // startWebServer may have moved webServerPort up, so this is the port that was bound.
        intent.putExtra("port", webServerPort)
        startActivity(intent)
        addMessage("🌐 Abriendo vista previa...")
    }

    private fun setupWebServerUI() {
        // Both branches also run when code elsewhere sets isChecked, because the listener fires on
        // every change of state.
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

        // The advanced inputs only show or hide here. Their values apply when the save button is
        // pressed.
        advancedToggle.setOnCheckedChangeListener { _, isChecked ->
            advancedSection.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        findViewById<Button>(R.id.saveAdvancedBtn).setOnClickListener {
            saveAdvancedSettings()
        }

        // The server log shows while this is on; the choice is kept as "show_log"
        findViewById<Switch>(R.id.logToggle).apply {
            isChecked = showServerLog
            setOnCheckedChangeListener { _, isChecked ->
                showServerLog = isChecked
                getSharedPreferences("webserver_prefs", MODE_PRIVATE).edit().putBoolean("show_log", isChecked).apply()
                // Turning the log on starts a new polling loop. Turning it off lets the current
                // loop end at its next check.
                if (isChecked) startLogUpdater()
            }
        }
    }

    /**
     * Polls the server log every 2 s on the main looper and shows up to ten entries. The runnable
     * posts itself again only while the server runs and the log is shown. Each call starts a
     * separate loop.
     */
    private fun startLogUpdater() {
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                if (isWebServerRunning && showServerLog) {
                    // take(10) keeps the first ten entries in the order that getLog returns them.
                    val recentLogs = webServer?.getLog()?.take(10)
                    recentLogs?.joinToString("\n")?.let {
                        logTextView.text = it
                    }
                    handler.postDelayed(this, 2000)
                }
            }
        })
    }

    // === GESTIÓN DE CARPETAS ===

    private fun showFolderOptions(folder: ReceivedFolder) {
        // The item order matches the when branches below: serve, open, delete.
        val options = arrayOf(
            "🌐 Servir esta carpeta",
            "📂 Abrir ubicación",
            "🗑️ Eliminar"
        )

        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle(folder.name)
            .setItems(options) { _, which ->
                when (which) {
                    // Serves a received folder as a plain folder and restarts the server if it is
                    // running, so the new folder takes effect at once.
                    0 -> {
                        webServerFolder = folder.path
                        // Served as a plain folder, not as the internal folder or a SAF tree
                        useInternalFolder = false
                        webServerFolderUri = null
                        findViewById<TextView>(R.id.webServerFolder).text = folder.path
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

    /**
     * After confirmation, deletes the files first and then drops the record and refreshes the
     * list. A failed delete leaves the record in place.
     */
    private fun deleteFolder(folder: ReceivedFolder) {
        AlertDialog.Builder(this, R.style.FuturisticDialog)
            .setTitle("¿Eliminar carpeta?")
            .setMessage("¿Eliminar ${folder.name}?")
            .setPositiveButton("Eliminar") { _, _ ->
                try {
                    // deleteRecursively reports failure by returning false, not by throwing, so
                    // the record is removed even when some files remain.
                    File(folder.path).deleteRecursively()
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

/**
 * Rebuilds the full list and the count from allReceivedFolders, whatever is typed in the search
 * box.
 */
private fun updateFoldersList() {
    folderItems.clear()
    folderItems.addAll(allReceivedFolders.map { "📁 ${it.name}" })
    foldersAdapter.notifyDataSetChanged()
    
    foldersCount.text = "(${allReceivedFolders.size})"
}

/**
 * An empty query shows every folder. Any other query keeps names that contain it, ignoring case.
 * The count label keeps the total either way.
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

    /**
     * Touches the adapter, so it must run on the UI thread; handleFolderTransfer posts its call
     * with runOnUiThread.
     */
    fun addReceivedFolder(name: String, path: String) {
        allReceivedFolders.add(ReceivedFolder(name, path))
        updateFoldersList()
        addMessage("📥 Carpeta recibida: $name")
    }

    /**
     * Each item index maps to one action in the when below. The seventh label names the mode the
     * menu switches to, not the current mode.
     */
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
                    0 -> showCreateRoomDialog()
                    1 -> showSendFolderDialog()
                    2 -> showMultiFilePicker()
                    3 -> showTransferHistory()
                    4 -> showCallDialog()
                    // Each choice starts one more periodic announce loop on the main looper,
                    // beside the one started from onCreate.
                    5 -> { addMessage("🔄 Escaneando red local..."); startPeriodicAnnounce() }
                    6 -> toggleTechnicalMode()
                    7 -> showInfoDialog()
                }
            }
            .show()
    }

    // === ENVÍO DE CARPETAS ===

    private fun showSendFolderDialog() {
        // Checks for neighbours before the picker opens. The picked tree comes back in
        // onActivityResult under REQUEST_FOLDER_PICKER.
        if (neighbors.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        startActivityForResult(intent, REQUEST_FOLDER_PICKER)
    }

    /**
     * Offers the current neighbour keys as a snapshot. checkedItems follows the ticks by index
     * into that snapshot, so a neighbour that appears while the dialog is open is not offered.
     */
    private fun showDeviceSelectionDialog(selectedFolderUri: String?, selectedFolderName: String) {
        val deviceNames = neighbors.keys.toList()
        if (deviceNames.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        // Starts with nothing ticked, and the listener keeps this array in step with the dialog.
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

    /**
     * Same flow as showDeviceSelectionDialog, but it sends the files in selectedFileUris instead
     * of a folder.
     */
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

    /**
     * Starts one thread for each chosen neighbour, each running sendFilesToNeighbor over the same
     * URI list. Names that are no longer in neighbors are skipped. The closing message appears
     * once the threads have started, not when the sending ends.
     */
    private fun startSendingFiles(uris: List<Uri>, targetDevices: List<String>) {
        if (uris.isEmpty()) {
            addMessage("❌ No hay archivos seleccionados")
            return
        }

        addMessage("📎 Enviando ${uris.size} archivos a ${targetDevices.size} dispositivo(s)...")

        // Each device gets its own thread, so a slow or silent device does not hold up the others.
        for (deviceName in targetDevices) {
            val neighbor = neighbors[deviceName] ?: continue
            thread { sendFilesToNeighbor(uris, this, neighbor, deviceName) }
        }

        // Safe to clear, because the threads work on the copy that showDeviceSelectionForFiles
        // passed in.
        selectedFileUris.clear()
        addMessage("✅ Archivos enviados")
    }

    /**
     * Checks that a folder URI is present, shows the progress bar, and hands all the work to one
     * background thread.
     */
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
        // Starts at 5%, because updateFileProgress hides the bar at 0.
        updateFileProgress(5, "Preparando...")

        thread {
            sendFolderToDevices(folderUri, this, folderName, targetDevices)
        }
    }

    /**
     * Offers each file to one neighbour and sends it once accepted, one file after another; runs
     * on its own thread (startSendingFiles). The requester's IP goes as "sender", for the answer.
     */
    private fun sendFilesToNeighbor(
        uris: List<Uri>,
        context: Context,
        neighbor: NeighborInfo,
        deviceName: String
    ) {
        // Files go one at a time, and each one waits for its own accept or deny before the next
        // one is offered.
        for (uri in uris) {
            // Uses the name from the document provider, then the last URI segment, then a fixed
            // fallback.
            val fileName = DocumentFile.fromSingleUri(context, uri)?.name ?: uri.lastPathSegment ?: "archivo"
            var fileSize = 0L
            var status = "failed"
            try {
                // Reads the whole file into memory. Later it is sent Base64-encoded in one
                // datagram, which grows it by a third. A 60000-byte file becomes 80000 characters,
                // more than a UDP datagram holds, so sendUdp returns false and the file is
                // recorded as failed.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IOException("No se pudo leer $fileName")
                fileSize = bytes.size.toLong()
                // The request id is nodeId followed by the current time, and handleFileAccept and
                // handleFileDeny match the answer against it.
                val request = OutgoingFileRequest(
                    "${nodeId}_${System.currentTimeMillis()}", neighbor.primaryIp, deviceName, fileName, fileSize
                )
                pendingOutgoingFiles.add(request)
                sendUdp(
                    neighbor.primaryIp,
                    JSONObject()
                        .put("type", "file_request")
                        .put("msg_id", request.id)
                        .put("sender", localIp)
                        .put("device_name", nodeId)
                        .put("file_name", fileName)
                        .put("file_size", fileSize)
                )
                // handleFileAccept marks the request accepted; handleFileDeny removes it
                val deadline = System.currentTimeMillis() + fileTransferTimeout
                // Polls every 100 ms. The loop ends when the request is accepted, when a deny
                // removes it, or after fileTransferTimeout (20 s).
                while (!request.accepted && request in pendingOutgoingFiles && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100)
                }
                // Accepted means the file is sent. Still in the list means no answer came before
                // the deadline, so the file failed. Removed from the list means a deny came, so
                // the file was rejected.
                status = when {
                    request.accepted -> {
                        val fileMsg = JSONObject()
                            .put("type", "file")
                            .put("sender", nodeId)
                            .put("name", fileName)
                            .put("size", fileSize)
                            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                        if (sendUdp(neighbor.primaryIp, fileMsg)) "completed" else "failed"
                    }
                    request in pendingOutgoingFiles -> "failed"
                    else -> "rejected"
                }
                // Removed, so that a late answer with the same id finds nothing to match.
                pendingOutgoingFiles.remove(request)
            } catch (e: Exception) {
                Log.e("MainActivity", "❌ Error enviando $fileName: ${e.message}")
            }
            // A record is added for every file, even after an exception. In that case the status
            // stays "failed", and fileSize stays 0 when the read itself failed.
            addTransferRecord(TransferRecord("${nodeId}_${System.currentTimeMillis()}", fileName, fileSize, "sent", deviceName, status))
            val result = when (status) {
                "completed" -> "✅ enviado"
                "rejected" -> "❌ rechazado"
                else -> "❌ falló"
            }
            runOnUiThread { addMessage("📎 $fileName → $deviceName: $result") }
        }
    }

    /**
     * Copies the picked tree, zips it under the throttler while the progress bar follows, and
     * sends it to each device as one "folder" message over TCP; runs on its own thread.
     */
    private fun sendFolderToDevices(
        folderUri: String,
        context: Context,
        folderName: String,
        targetDevices: List<String>
    ) {
        // A work folder named with the current time under cacheDir. The finally block deletes it
        // whether the send succeeds or not.
        val workDir = File(context.cacheDir, "envio_${System.currentTimeMillis()}")
        try {
            val sourceDir = File(workDir, folderName).apply { mkdirs() }
            // copyUriToDirectory catches its own errors, so a partial copy still goes on to
            // compression.
            copyUriToDirectory(Uri.parse(folderUri), sourceDir)
            val zipFile = File(workDir, "$folderName.zip")
            // getOrThrow turns a failed compression result into an exception, which the catch
            // below reports.
            ZipHandler.compressDirectory(
                sourceDir.absolutePath,
                zipFile.absolutePath,
                throttler,
                object : ZipHandler.ProgressListener {
                    override fun onProgress(progress: ZipHandler.ZipProgress) {
                        runOnUiThread {
                            // maxOf keeps the bar at 5% or more while compressing, because a 0
                            // would hide it.
                            updateFileProgress(maxOf(5, progress.percentComplete), "Comprimiendo ${progress.currentFile}")
                        }
                    }
                }
            ).getOrThrow()
            // Every target gets the same msg_id. Receivers drop a second message with an id they
            // have already processed.
            val msgId = "${nodeId}_${System.currentTimeMillis()}"
            val msgData = JSONObject()
                .put("type", "folder")
                .put("msg_id", msgId)
                .put("sender", nodeId)
                .put("channel", channelManager.getCurrentChannel())
                .put("name", zipFile.name)
                .put("data", Base64.encodeToString(zipFile.readBytes(), Base64.NO_WRAP))
                .toString()
            // Devices are sent to one after another. Each connection is closed after the write,
            // which ends the stream that handleTcpClient reads to its end.
            for (device in targetDevices) {
                val status = try {
                    // getValue throws when the device has left neighbors. The catch here records
                    // that device as failed and goes on to the next.
                    Socket(neighbors.getValue(device).primaryIp, MESSAGE_PORT).use { socket ->
                        socket.getOutputStream().write(msgData.toByteArray())
                    }
                    "completed"
                } catch (e: Exception) {
                    "failed"
                }
                addTransferRecord(TransferRecord(msgId, folderName, zipFile.length(), "sent", device, status))
                runOnUiThread {
                    addMessage(
                        if (status == "completed") "📤 Carpeta $folderName enviada a $device"
                        else "❌ No se pudo enviar $folderName a $device"
                    )
                }
            }
        } catch (e: Exception) {
            runOnUiThread { addMessage("❌ Error al enviar carpeta: ${e.message}") }
        } finally {
            // Setting the progress to 0 hides the bar again, whatever the outcome.
            workDir.deleteRecursively()
            runOnUiThread { updateFileProgress(0, "") }
        }
    }

    // === FUNCIONES DE UTILIDAD ===

    fun copyUriToDirectory(uri: Uri, destDir: File) {
        // Copies a SAF tree into destDir, calling itself on each subfolder with the subfolder's
        // URI. Any exception is printed and ends the copy of the current level, with no error
        // passed back to the caller.
        try {
            val docFile = DocumentFile.fromTreeUri(this, uri)
            docFile?.listFiles()?.forEach { file ->
                val fileName = file.name ?: "unknown"
                // A missing name becomes "unknown" for folders and files alike.
                if (file.isDirectory) {
                    val subDir = File(destDir, fileName)
                    subDir.mkdirs()
                    copyUriToDirectory(file.uri, subDir)
                } else {
                    val destFile = File(destDir, fileName)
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

    /**
     * Converts dp to pixels, truncating. For example, 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Handles three picker results. A folder to send leads to the device choice. Multiple files
     * fill selectedFileUris and lead to the device choice. A SAF tree becomes the served folder.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FOLDER_PICKER && resultCode == RESULT_OK) {
            val treeUri = data?.data
            if (treeUri != null) {
                val pathSegment = treeUri.lastPathSegment ?: "folder"
                // Keeps the text after the last colon. A last segment such as "primary:Music"
                // gives "Music", and a segment with no colon is kept whole.
                val folderName = pathSegment.substringAfterLast(':')
                showDeviceSelectionDialog(treeUri.toString(), folderName)
            }
        } else if (requestCode == REQUEST_MULTI_FILES && resultCode == RESULT_OK) {
            // A multiple selection comes back as clipData, and a single pick as data.
            val clipData = data?.clipData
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
            // selectedFileUris was cleared before the picker opened, so it now holds only this
            // pick.
            if (selectedFileUris.isNotEmpty()) {
                val names =
                        selectedFileUris.joinToString(", ") { it.lastPathSegment ?: "archivo" }
                addMessage("📎 ${selectedFileUris.size} archivos seleccionados: $names")
                showDeviceSelectionForFiles()
            } else {
                addMessage("❌ No se seleccionaron archivos")
            }
        } else if (requestCode == REQUEST_SAF_FOLDER && resultCode == RESULT_OK) {
            val uri = data?.data
            if (uri != null) {
                // A persistable grant keeps the tree readable after a restart, and the URI itself
                // is saved in the preferences by saveAdvancedSettings.
                val takeFlags: Int =
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                contentResolver.takePersistableUriPermission(uri, takeFlags)
                webServerFolderUri = uri
                // Update path text
                webServerFolder = uri.lastPathSegment ?: "/"
                // In SAF mode, webServerFolder holds the URI's last segment only as a label, not a
                // usable path; startWebServer reads the URI instead.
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
     * The flag is set when the fullscreen chat is launched and cleared when it is left (its exit
     * callback), so each press after leaving opens it again.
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

    /**
     * Flips technical mode, shows or hides the technical section, and sets the status line.
     * Leaving the mode restores the neighbour count.
     */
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
            statusText.text = "⚙️ Modo Técnico"
        } else {
            updateConnectionStatus()
        }
    }

    /**
     * Counts every entry in neighbors. 0 gives the "no devices" text, 1 gives the singular text,
     * and 3 gives "3 dispositivos conectados".
     */
    private fun updateConnectionStatus() {
        val count = neighbors.size
        statusText.text =
                when (count) {
                    0 -> "💬 Sin dispositivos cerca"
                    1 -> "✅ 1 dispositivo conectado"
                    else -> "✅ $count dispositivos conectados"
                }
    }

    /**
     * Adds the typed name through channelManager, rebuilds the list, and selects the new entry.
     * That selection fires onItemSelected, which makes the new channel current and loads its
     * history.
     */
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
                        channelSpinner.setSelection(channelItems.indexOf(name))
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
    }

    /**
     * Works in two steps: first members are ticked from the neighbour keys, then a second dialog
     * asks for the room name. An empty name does nothing.
     */
    private fun showCreateRoomDialog() {
        if (neighbors.isEmpty()) {
            AlertDialog.Builder(this, R.style.FuturisticDialog)
                    .setTitle("Crear Sala")
                    .setMessage("No hay dispositivos disponibles para crear una sala.")
                    .setPositiveButton("OK", null)
                    .show()
            return
        }

        // A snapshot of the keys, so the ticks in checkedItems line up by index.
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
                                if (roomName.isNotEmpty()) {
                                    // The room then appears in the spinner with a folder prefix
                                    // after updateChannelList.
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
        // Refuses to open the picker while there are no neighbours to send to.
        if (neighbors.isEmpty()) {
            addMessage("⚠️ No hay dispositivos conectados")
            return
        }

        // Cleared before launching the picker, so its result holds only this pick, not files from
        // earlier picks.
        selectedFileUris.clear()

        // ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE, so the result can carry several URIs in
        // clipData.
        val intent =
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    type = "*/*"
                }
        startActivityForResult(intent, REQUEST_MULTI_FILES)
    }

    // ============== TRANSFER HISTORY UI ==============

    private fun showTransferHistory() {
        // Shows up to the 20 newest records as text. "Limpiar" clears the whole history, not only
        // the records shown.
        if (transferHistory.isEmpty()) {
            addMessage("📋 No hay transferencias")
            return
        }

        // Both "failed" and "rejected" show a cross here. Any other status shows a clock.
        val historyText =
                transferHistory.take(20).joinToString("\n") { record ->
                    val dir = if (record.direction == "sent") "📤 Enviado" else "📥 Recibido"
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

    /**
     * The first option only prints the device in the message list. The second removes the record
     * and refreshes the list.
     */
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

    /**
     * Rebuilds the visible rows from the ten newest records and updates the count with the full
     * size. Call it on the UI thread.
     */
    private fun updateTransferList() {
        transferItems.clear()

        transferItems.addAll(
                transferHistory.take(10).map { record ->
                    val dir = if (record.direction == "sent") "📤" else "📥"
                    // Only "completed" and "rejected" have their own icons; any other status,
                    // including "failed", shows a clock in this list.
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
        transferCount.text = "(${transferHistory.size})"
    }

    /**
     * May be called from worker threads. It changes the list on the calling thread and posts only
     * the refresh to the UI thread.
     */
    fun addTransferRecord(record: TransferRecord) {
        transferHistory.add(0, record)
        // The newest record goes in at index 0, so the one dropped is the oldest. The 101st record
        // pushes out the record at index 100.
        if (transferHistory.size > 100) {
            transferHistory.removeAt(transferHistory.size - 1)
        }
        runOnUiThread { updateTransferList() }
    }

    // ============== CALL UI ==============

    private fun showCallDialog() {
        // The dialog lists rooms in the map's value order. The click reads the same order again
        // from the same map to find the chosen room.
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

    /**
     * All members get one shared callId made from the current time. Members not in neighbors at
     * the moment are skipped with no message.
     */
    private fun startCall(room: RoomInfo, callType: String) {
        val callId = "call_${System.currentTimeMillis()}"
        addMessage("📞 Iniciando $callType en '${room.name}'...")

        // Notify all members
        for (member in room.members) {
            // Room members are stored as neighbour keys, so they are looked up directly in
            // neighbors.
            val neighbor = neighbors[member]
            if (neighbor != null) {
                thread {
                    callNeighbor(neighbor, this@MainActivity, member, callId, callType, room)
                }
            }
        }
    }

    /**
     * Sends one call_request datagram and reports whether it left this device. UDP gives no sign
     * of delivery.
     */
    private fun callNeighbor(
            neighbor: NeighborInfo,
            callback: Any,
            deviceName: String,
            callId: String,
            callType: String,
            room: RoomInfo
    ) {
        val sent = sendUdp(
                neighbor.primaryIp,
                JSONObject()
                        .put("type", "call_request")
                        .put("call_id", callId)
                        .put("sender", nodeId)
                        .put("call_type", callType)
                        .put("room_id", room.name)
        )
        runOnUiThread {
            addMessage(if (sent) "📞 Llamando a $deviceName..." else "❌ No se pudo llamar a $deviceName")
        }
    }

    /**
     * handleCallRequest already calls this on the UI thread, and runOnUiThread runs its block at
     * once when it is already on that thread.
     */
    private fun showCallAcceptDialog(
        callId: String, 
        caller: String, 
        callType: String, 
        roomName: String
    ) {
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
    
    /**
     * Finds the caller by the name from the request. An unknown caller gets no answer at all. The
     * answer is sent from a new thread.
     */
    private fun respondToCall(callId: String, caller: String, accept: Boolean) {
        val neighbor = neighbors[caller] ?: return
        
        thread {
            try {
                val response = JSONObject().apply {
                    put("type", if (accept) "call_accept" else "call_deny")
                    put("call_id", callId)
                    put("response", if (accept) "accepted" else "rejected")
                    put("sender", nodeId)
                }
                
                // sendUdp logs the failure itself
                if (!sendUdp(neighbor.primaryIp, response)) return@thread
                
                
                Log.d("MainActivity", "📞 Respuesta de llamada enviada: $accept")
                
            } catch (e: Exception) {
                Log.e("MainActivity", "❌ Error respondiendo llamada: ${e.message}")
            }
        }
    }
    
    /**
     * Builds its text when opened, so the counts reflect the moment of the tap.
     */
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
    
    /**
     * Creates this launch's node id from a fresh random UUID, reads the local and public
     * addresses, fills the device info, and starts continuousAnnounce on its own thread.
     */
    private fun initNetwork() {
        // For example, "android_" followed by the first 8 characters of the UUID, such as
        // "android_1a2b3c4d".
        nodeId = "android_${UUID.randomUUID().toString().take(8)}"
        localIp = getLocalIpAddress()
        // Returns "No disponible" on any failure, so start-up goes on without a public address.
        val publicIp = getPublicIpAddress()
        
        // Actualizar UI con nueva información de red
        myDeviceInfo.text = "📱 ${Build.MODEL}\n🔢 ID: $nodeId\n🌐 WiFi: $localIp\n🌍 Internet: $publicIp"
        
        statusText.text = "💬 WiFi Mesh iniciado"
        
        thread {
            continuousAnnounce()
        }
    }
    
    /**
     * Broadcasts an announce every 2 s from a new socket, refreshing localIp first, and then
     * refreshes the status line. An exception only changes the status text, and the loop carries
     * on after the sleep.
     */
    private fun continuousAnnounce() {
        while (running) {
            try {
                localIp = getLocalIpAddress()
                // Built by hand. The node id and the IP hold only letters, digits, dots and
                // underscores, so the text stays valid JSON.
                val announce = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","port":$MESSAGE_PORT}"""
                
                val socket = DatagramSocket().apply { broadcast = true }
                // announce.length counts characters. It equals the byte count here because every
                // character is ASCII.
                val packet = DatagramPacket(
                    announce.toByteArray(), 
                    announce.length, 
                    InetAddress.getByName(Config.BROADCAST_ADDRESS), 
                    DISCOVERY_PORT
                )
                socket.send(packet)
                socket.close()
                
                runOnUiThread {
                    if (!isTechnicalMode) {
                        updateConnectionStatus()
                    } else {
                        statusText.text = "📡 Enviando anuncios... ($localIp)"
                    }
                }
                
            } catch (e: Exception) {
                runOnUiThread { statusText.text = "⚠️ Error de conexión" }
            }
            // Sleeps outside the try, so a failing pass is still followed by the 2 s wait.
            Thread.sleep(2000)
        }
    }
    
    
    /**
     * Asks a public IP echo service over HTTPS and returns the trimmed response body. Any
     * exception gives "No disponible".
     */
    private fun getPublicIpAddress(): String {
        return try {
            val url = URL("https://api.ipify.org")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Only the connect timeout is set, so the read that follows can still wait without
            // limit.
            connection.connectTimeout = 3000
            
            connection.inputStream.bufferedReader().readText().trim()
        } catch (e: Exception) {
            "No disponible"
        }
    }
    
    
    /**
     * Returns the first IPv4 address starting with 192.168. or 10. on an interface that is up, not
     * loopback, and whose lower-cased name contains one of the three markers. Otherwise it returns
     * a fixed default address.
     */
    private fun getHotspotIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (networkInterface.isUp && !networkInterface.isLoopback) {
                    val name = networkInterface.name.lowercase()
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
        return "192.168.43.1"
    }
    
    
    /**
     * Asks for fine and coarse location under request code 1001 when fine location is missing.
     * Otherwise it starts the repeater at once.
     */
    private fun requestLocationPermissionAndStartRepeater() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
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
    
    
    /**
     * Dispatches on selectedRepeaterOption. A value other than 1, 2 or 3 does nothing.
     */
    private fun startRepeater() {
        when (selectedRepeaterOption) {
            1 -> startRepeaterManual()
            2 -> startRepeaterAuto()
            3 -> startRepeaterBoth()
        }
    }
    
    
    /**
     * Posts to the UI thread, since it can be reached from the permission callback as well as from
     * the switch.
     */
    private fun startRepeaterManual() {
        runOnUiThread {
            addMessage("📱 Opción 1: Crear manualmente")
            addMessage("Ves a: Ajustes → Red e Internet → Punto de acceso")
            showManualHotspotDialog()
        }
    }
    
    
    /**
     * The first button opens the wireless settings. If that fails, it opens this app's details
     * screen, and only if both fail does it report an error.
     */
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
    
    
    /**
     * The automatic path needs API 33 (TIRAMISU). Below that, the switch is turned off, which
     * fires its listener and so calls stopRepeater.
     */
    private fun startRepeaterAuto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startRepeaterWithReflection()
        } else {
            runOnUiThread {
                addMessage("⚠️ Opción 2 requiere Android 13+")
                addMessage("Tu Android es: ${Build.VERSION.SDK_INT}")
                addMessage("Usa la opción manual o actualizada tu Android")
                repeaterSwitch.isChecked = false
            }
        }
    }
    
    
    /**
     * Unlike option 2, a device below API 33 falls back to the manual dialog and leaves the switch
     * on.
     */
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

    /**
     * Builds a SoftApConfiguration through reflection, with an SSID made from the node id and a
     * fixed passphrase, and then calls startLocalOnlyHotspot with it, also through reflection. The
     * callback reports the outcome later. Any reflection error falls back to the manual dialog and
     * turns the switch off.
     */
    private fun startRepeaterWithReflection() {
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            
            // The hotspot configuration and the configured startLocalOnlyHotspot call are reached via reflection
            val builderClass = Class.forName("android.net.wifi.SoftApConfiguration\$Builder")
            // newInstance needs a public no-argument constructor on the builder, or it throws into
            // the catch below.
            val builder = builderClass.newInstance()
            
            // Uses the last four characters in upper case. For the node id "android_1a2b3c4d" the
            // SSID is "DalriVo_3C4D".
            val ssid = "DalriVo_${nodeId.takeLast(4).uppercase()}"
            
            val setSsidMethod = builderClass.getMethod("setSsid", String::class.java)
            setSsidMethod.invoke(builder, ssid)
            
            val password = "dalrivo123"
            val passphraseMethod = builderClass.getMethod("setPassphrase", 
                String::class.java, Int::class.javaPrimitiveType)
            passphraseMethod.invoke(builder, password, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            
            val buildMethod = builderClass.getMethod("build")
            val config = buildMethod.invoke(builder) as SoftApConfiguration
            
            // onStarted, onStopped and onFailed all update state on the calling thread and post
            // their UI changes.
            val callback = object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(reservation: WifiManager.LocalOnlyHotspotReservation?) {
                    hotspotReservation = reservation
                    
                    val softApConfig = reservation?.softApConfiguration
                    
                    if (softApConfig != null) {
                        // Set before the hotspot announce loop starts, because that loop runs only
                        // while this flag is true.
                        isRepeaterMode = true
                        hotspotIp = getHotspotIpAddress()
                        
                        runOnUiThread {
                            // The switch is normally on already, so this does not fire its
                            // listener again.
                            repeaterSwitch.isChecked = true
                            repeaterStatus.visibility = View.VISIBLE
                            repeaterInfo.visibility = View.VISIBLE
                            repeaterStatus.text = "📶 Hotspot: Activo"
                            repeaterInfo.text = "SSID: $ssid\nPassword: $password"
                            addMessage("🔄 Repetidor iniciado\nSSID: $ssid\nPassword: $password")
                        }
                        
                        // A separate loop announces repeater_ip and repeater_mode every
                        // DISCOVERY_INTERVAL.
                        thread {
                            startDiscoveryOnHotspot()
                        }
                    }
                }
                
                override fun onStopped() {
                    // Clearing the flag ends startDiscoveryOnHotspot at its next check.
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
                        // Turning the switch off fires its listener, which calls stopRepeater.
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
            // Passes the configuration, a null executor, and the callback. The outcome arrives
            // only through the callback.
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
    
    /**
     * Closes any reservation and clears the repeater flag. The hotspot announce loop ends at its
     * next check, after its current sleep.
     */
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
    
    /**
     * Broadcasts a repeater announce every DISCOVERY_INTERVAL while the activity runs and the
     * repeater is on.
     */
    private fun startDiscoveryOnHotspot() {
        while (running && isRepeaterMode) {
            try {
                // Carries localIp, hotspotIp as repeater_ip, and repeater_mode as true, beside the
                // fields of the normal announce.
                val message = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","repeater_ip":"$hotspotIp","port":$MESSAGE_PORT,"repeater_mode":true}"""
                val socket = DatagramSocket()
                socket.broadcast = true
                val packet = DatagramPacket(
                    message.toByteArray(),
                    message.length,
                    InetAddress.getByName(Config.BROADCAST_ADDRESS),
                    DISCOVERY_PORT
                )
                socket.send(packet)
                socket.close()
                Thread.sleep(DISCOVERY_INTERVAL)
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * Acts only on request code 1001 and checks only the first result, which is fine location.
     */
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
        // The first pass looks only at interfaces whose lower-cased name contains "wlan", "ap" or
        // "hotspot", and takes addresses starting with 192.168. or 10.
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
        
        // Returned when neither pass finds an address, so announces then carry the loopback
        // address.
        return "127.0.0.1"
    }
    
    /**
     * Each pass refreshes localIp, broadcasts this node's announce, and binds the discovery port
     * for one receive window. It takes at most one announce from another node, updates neighbors,
     * closes the socket and sleeps DISCOVERY_INTERVAL. Announces sent while the port is not bound
     * are not received, so neighbours appear one per pass at most.
     */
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
                    InetAddress.getByName(Config.BROADCAST_ADDRESS),
                    DISCOVERY_PORT
                )
                
                socket.send(packet)
                socket.close()
                
                // Bound anew on each pass. If the bind fails, the outer catch sleeps 1 s before
                // the usual 3 s sleep.
                val listenSocket = DatagramSocket(DISCOVERY_PORT)
                // receive waits at most 1.5 s. A timeout is caught by the inner catch, and the
                // socket is still closed below.
                listenSocket.soTimeout = 1500
                
                // An announce longer than 1024 bytes is cut off, so JSONObject fails on it and it
                // is ignored.
                val buffer = ByteArray(1024)
                val receivedPacket = DatagramPacket(buffer, buffer.size)
                
                try {
                    listenSocket.receive(receivedPacket)
                    // A broadcast loops back to its sender, and the announce sent just above would
                    // use up the window: this node's own announces are passed over
                    while (String(receivedPacket.data, 0, receivedPacket.length).contains("\"node_id\":\"$nodeId\"")) {
                        // receive shrinks the packet length to the size of the datagram received,
                        // so it is set back to the full buffer before the next receive.
                        receivedPacket.length = buffer.size
                        listenSocket.receive(receivedPacket)
                    }
                    val data = String(receivedPacket.data, 0, receivedPacket.length)
                    
                    try {
                        val json = JSONObject(data)
                        if (json.optString("type") == "announce") {
                            // This local nodeId shadows the field, so this.nodeId below is the id
                            // of this node.
                            val nodeId = json.optString("node_id")
                            val wifiIp = json.optString("ip")
                            val hotspotIp = json.optString("hotspot_ip", "")
                            val senderIp = receivedPacket.address.hostAddress ?: ""
                            
                            // Skips this node's own announces and announces with no "ip" field.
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
                                // Called from this worker thread. It rebuilds neighborItems here
                                // and posts only the adapter refresh.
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
                // Closed on each pass so that the next pass can bind the discovery port again.
                listenSocket.close()
            } catch (e: Exception) {
                try {
                    Thread.sleep(1000)
                } catch (e: Exception) {
                }
            }
            
            try {
                // Sleeps DISCOVERY_INTERVAL (3 s) after every pass, so with the receive window a
                // pass lasts about 4.5 s or more.
                Thread.sleep(DISCOVERY_INTERVAL)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Starts the UDP server on its own thread, then binds the TCP server and accepts clients, each
     * on a new thread, until running is false. If the bind fails, the error is shown once and
     * there is no retry.
     */
    private fun startTcpServer() {
        Thread {
            startUdpServer()
        }.start()

        try {
            // Bound once. onDestroy closes it to end the accept below.
            tcpServer = ServerSocket(MESSAGE_PORT)
            while (running) {
                try {
                    val client = tcpServer?.accept()
                    if (client != null) {
                        // One thread per connection, so a slow sender does not block accept.
                        Thread { handleTcpClient(client) }.start()
                    }
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            runOnUiThread { addMessage("Error TCP: ${e.message}") }
        }
    }

    /**
     * The outer loop binds the message port again after a failure, waiting 2 s before each retry.
     * The inner loop receives with a 2 s timeout, so it checks running at least that often.
     * Handlers run on this thread, and most of them post to the UI or start threads of their own.
     */
    private fun startUdpServer() {
        while (running) {
            try {
                // Held in udpSocket, which onDestroy closes to free the port at once
                val udp = DatagramSocket(MESSAGE_PORT).also { udpSocket = it }
                udp.soTimeout = 2000
                // The largest UDP datagram, so that a "file" message fits whole
                val buffer = ByteArray(65535)
                while (running) {
                    try {
                        // A new packet for each receive starts with the full buffer length, so the
                        // length does not need resetting as in startDiscovery.
                        val packet = DatagramPacket(buffer, buffer.size)
                        udp.receive(packet)
                        val msgStr = String(packet.data, 0, packet.length)
                        if (msgStr.isNotEmpty()) {
                            try {
                                val msgData = JSONObject(msgStr)
                                // Types not listed here are ignored without a message, as are
                                // datagrams that are not valid JSON.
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

    /**
     * Records the client's address as a neighbour, then reads the whole stream as one JSON object
     * and passes it to processMessage. Every error is swallowed.
     */
    private fun handleTcpClient(client: Socket) {
        try {
            val clientIp = client.inetAddress.hostAddress
            if (clientIp != null) {
                // These entries are keyed by IP, unlike discovery entries, which are keyed by node
                // id.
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
                    // A known client only gets its lastSeen refreshed and its empty address slot
                    // filled.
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
            // readText returns only when the sender closes its side. The senders in this class
            // close right after they write.
            val msg = reader.readText()
            if (msg.isNotEmpty()) {
                val msgData = JSONObject(msg)
                processMessage(msgData)
            }
            client.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Runs on the UDP thread or on a TCP client thread. It drops repeated ids and sends folder
     * messages to their own handler. It decrypts the content if needed, saves an embedded file or
     * shows the text, stores the message in history, and relays it while hops allow.
     */
    private fun processMessage(msgData: JSONObject) {
        val msgId = msgData.optString("msg_id", "")
        // This also catches this node's own messages when flooding brings them back, since
        // sendMessage adds their ids.
        if (sentIds.contains(msgId)) return
        sentIds.add(msgId)

        val msgType = msgData.optString("type", "message")
        val sender = msgData.optString("sender", "unknown")
        val channel = msgData.optString("channel", "General")
        var content = msgData.optString("content", "")
        val isEncrypted = msgData.optBoolean("encrypted", false)
        val hops = msgData.optInt("hops", 0)
        val roomId = msgData.optString("room_id", "")

        // Folder messages are checked for repeats but are not decrypted, stored in history or
        // relayed.
        if (msgType == "folder") {
            handleFolderTransfer(msgData, sender, channel)
            return
        }

        // If decryption fails, the placeholder is shown. While the key field is empty, decrypt
        // returns the text unchanged.
        if (isEncrypted) {
            try {
                content = decrypt(content)
            } catch (_: Exception) {
                content = "[🔒]"
            }
        }

        // The content after the prefix is "name:Base64 data". split with limit 2 cuts at the first
        // colon only, and Base64 text holds no colons, so the data stays whole.
        if (content.startsWith("📎FILE:")) {
            try {
                val rest = content.removePrefix("📎FILE:")
                val parts = rest.split(":", limit = 2)
                if (parts.size == 2) {
                    // Keep only the name part so a received name cannot point outside the target folder
                    val filename = File(parts[0]).name
                    val b64data = parts[1]
                    val data = Base64.decode(b64data, Base64.NO_WRAP)
                    // Files embedded in messages go to filesDir/dalrivo, which is created on first
                    // use.
                    val dalrivoDir = File(filesDir, "dalrivo")
                    if (!dalrivoDir.exists()) {
                        dalrivoDir.mkdirs()
                    }
                    val filePath = File(dalrivoDir, filename)
                    filePath.writeBytes(data)

                    try {
                        // The copy to Downloads is a second, optional step. If it throws, only the
                        // internal path is reported.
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
                    // Content with the prefix but no colon after it is shown as ordinary text.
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

        // Stores the original "content" field, which is cipher text when the message was
        // encrypted, so stored messages follow the same rule as in sendMessage.
        messageHistory.saveMessage(channel, sender, msgData.optString("content", ""), isEncrypted, System.currentTimeMillis())

        // The relay raises hops in the same JSON and floods it to every neighbour, including the
        // one that sent it. That node drops the copy because it already has the id.
        if (isFloodingEnabled && hops < MAX_HOPS) {
            msgData.put("hops", hops + 1)
            floodMessage(msgData.toString())
        }
    }

    /**
     * Strips ".zip" from the name, then decodes and unpacks the data on a new thread into
     * filesDir/dalrivo/<name>. "Fotos.zip" becomes the folder "Fotos".
     */
    private fun handleFolderTransfer(msgData: JSONObject, sender: String, channel: String) {
        val folderName = msgData.optString("name", "folder").removeSuffix(".zip")
        val zipData = msgData.optString("data", "")

        // Missing or empty data is reported and nothing is written.
        if (zipData.isEmpty()) {
            runOnUiThread { addMessage("[$channel] $sender: ❌ Carpeta vacia") }
            return
        }

        runOnUiThread { addMessage("📦 Recibiendo carpeta: $folderName...") }

        Thread {
            try {
                val zipBytes = Base64.decode(zipData, Base64.NO_WRAP)
                // File(folderName).name keeps only the last path segment of the received name.
                val targetDir = File(File(filesDir, "dalrivo"), File(folderName).name)
                targetDir.mkdirs()
                // The trailing separator keeps the prefix check exact. Without it, an entry
                // landing in a sibling folder such as "Fotos2" would pass the check for "Fotos".
                val targetRoot = targetDir.canonicalPath + File.separator
                // Unpack the received zip, skipping entries that would land outside the folder
                ZipInputStream(ByteArrayInputStream(zipBytes)).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val outFile = File(targetDir, entry.name)
                        // Entries outside the folder are skipped without a message.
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
                // Posted because addReceivedFolder changes an adapter.
                runOnUiThread { addReceivedFolder(folderName, targetDir.absolutePath) }
                // The recorded size is the size of the zip, not of the unpacked files.
                addTransferRecord(TransferRecord(msgData.optString("msg_id"), folderName, zipBytes.size.toLong(), "received", sender, "completed"))
            } catch (e: Exception) {
                runOnUiThread { addMessage("❌ Error al recibir carpeta: ${e.message}") }
            }
        }.start()
    }

    // Propagar mensaje a TODOS los vecinos (WiFi + Hotspot)
    private fun floodMessage(msgJson: String) {
        // Opens one thread and one TCP connection per address. A neighbour with both addresses
        // gets the message twice, and its id check drops the second copy. Failures are ignored.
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

    /**
     * Sends one JSON message to a node's UDP server on MESSAGE_PORT; false when it could not be
     * sent, such as a message too big for one datagram.
     */
    internal fun sendUdp(ip: String, msgData: JSONObject): Boolean {
        return try {
            // use closes the socket once the send returns.
            val data = msgData.toString().toByteArray()
            DatagramSocket().use { socket ->
                socket.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), MESSAGE_PORT))
            }
            true
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Error UDP a $ip: ${e.message}")
            false
        }
    }

    /**
     * Broadcasts this node's announce every DISCOVERY_INTERVAL from the main looper until running
     * is false. Each call starts a separate loop.
     */
    private fun startPeriodicAnnounce() {
        val handler = Handler(Looper.getMainLooper())
        val runnable = object : Runnable {
            override fun run() {
                if (!running) return
                try {
                    val msg = """{"type":"announce","node_id":"$nodeId","ip":"$localIp","port":$MESSAGE_PORT}"""
                    val sendData = msg.toByteArray()
                    // msg.length equals the byte count because the announce is all ASCII.
                    val sendPacket = DatagramPacket(sendData, msg.length, InetAddress.getByName(Config.BROADCAST_ADDRESS), DISCOVERY_PORT)
                    val socket = DatagramSocket()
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

    /**
     * Builds a message with id nodeId_time and hops 0. It stores the message, shows it, records
     * its id, and floods it when flooding is on.
     */
    private fun sendMessage(content: String) {
        val channel = channelManager.getCurrentChannel()
        val timestamp = System.currentTimeMillis()

        val msgId = "${nodeId}_$timestamp"

        val msgData = JSONObject().apply {
            put("type", "message")
            put("msg_id", msgId)
            put("sender", nodeId)
            put("channel", channel)
            // encrypt leaves the text as it is while the key field is empty, but the "encrypted"
            // flag still follows the switch.
            put("content", if (isEncryptionEnabled) encrypt(content) else content)
            put("encrypted", isEncryptionEnabled)
            put("timestamp", timestamp)
            put("hops", 0)
        }

        // Kept as sent (cipher text while encryption is on), which loadChannelHistory decrypts
        messageHistory.saveMessage(channel, nodeId, msgData.getString("content"), isEncryptionEnabled, timestamp)
        // Shows the plain text here even when the message goes out encrypted.
        addMessage("[$channel] Yo: $content")
        // Recorded so that a relayed copy of this message coming back is dropped by
        // processMessage.
        sentIds.add(msgId)

        if (isFloodingEnabled) {
            floodMessage(msgData.toString())
        }
    }

    // =========================
// CIFRADO
// =========================
    private fun encrypt(text: String): String {
        // Hashes the passphrase into a 32-byte AES key, encrypts the UTF-8 text and returns Base64
        // without line breaks. Both sides need the same passphrase to read each other's messages.
        if (encryptionKey.text.isEmpty()) return text
        val key = deriveKey(encryptionKey.text.toString())
        val cipher = Cipher.getInstance("AES").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        }
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Reverses encrypt. Any failure, such as a different passphrase or text that is not Base64,
     * throws to the caller, and every caller here catches it.
     */
    private fun decrypt(text: String): String {
        if (encryptionKey.text.isEmpty()) return text
        val key = deriveKey(encryptionKey.text.toString())
        val cipher = Cipher.getInstance("AES").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        }
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)))
    }

    /**
     * SHA-256 always gives 32 bytes, so any passphrase length yields an AES-256 key.
     */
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

    /**
     * Lists the saved channels first and then every room with a folder prefix. The spinner
     * position maps into this list.
     */
    private fun updateChannelList() {
        channelItems.clear()
        channelItems.addAll(channelManager.getChannels())
        for ((_, room) in roomManager.getRooms()) {
            channelItems.add("📁 ${room.name}")
        }
        channelAdapter.notifyDataSetChanged()
    }

    /**
     * Loads the history of whichever channel channelManager reports as current.
     */
    private fun loadHistory() {
        loadChannelHistory(channelManager.getCurrentChannel())
    }

    /**
     * Replaces the message list with the stored messages of one channel. Encrypted entries are
     * decrypted only while encryption is on. With encryption off, they show as stored cipher text,
     * and a failed decrypt shows "[Error]" before the stored text.
     */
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
            // History rows carry the channel in brackets and no time, unlike the rows from
            // addMessage.
            messageItems.add("[$channel] ${msg.sender}: $displayMessage")
        }
        messageAdapter.notifyDataSetChanged()
    }

    /**
     * Appends "[HH:mm] text" to the list and scrolls to it, and also queues the same line for the
     * fullscreen chat. It touches views, so call it on the UI thread.
     */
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
        // Runs on the UDP thread. It stores the request as currentPendingFile and shows an accept
        // dialog, and the answer goes to the IP in the "sender" field. It also passes the request
        // to ChatServer on a separate thread.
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

            // Tapping a button also dismisses the dialog, so the dismiss listener runs after the
            // button. After "RECHAZAR", accepted is false and a second deny is sent. After
            // "ACEPTAR" nothing more is sent, and closing the dialog any other way sends one deny.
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
                        // Reads currentPendingFile when the dialog closes, so a newer request that
                        // arrived in the meantime is the one it checks.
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

    /**
     * Finds the pending request by msg_id and by the "sender" field against the device name it was
     * offered to. Setting its flag ends the poll loop in sendFilesToNeighbor.
     */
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

    /**
     * Removing the request makes the poll loop in sendFilesToNeighbor record "rejected". The
     * message is shown even when nothing matched.
     */
    private fun handleFileDeny(msgData: JSONObject) {
        val msgId = msgData.optString("msg_id", "")
        val sender = msgData.optString("sender", "")

        pendingOutgoingFiles.removeAll { it.id == msgId && it.targetName == sender }

        runOnUiThread {
            addMessage("❌ $sender rechazado el archivo")
        }
    }

    /**
     * Decodes and writes the file on a new thread, straight under filesDir, and records the
     * transfer. A file of the same name is overwritten.
     */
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
                // writeBytes replaces any earlier file with this name.
                received.writeBytes(fileBytes)
                // Records the size the sender claimed, not the number of bytes decoded.
                addTransferRecord(TransferRecord("${sender}_${System.currentTimeMillis()}", received.name, fileSize, "received", sender, "completed"))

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

    /**
     * Shows the caller and call type, then the accept dialog. Missing fields fall back to "audio"
     * and empty strings.
     */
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

    /**
     * Only notes the answer in the message list. No call state is kept here.
     */
    private fun handleCallAccept(msgData: JSONObject) {
        val caller = msgData.optString("sender", "")

        runOnUiThread {
            addMessage("📞 $caller aceptó la llamada")
        }
    }

    /**
     * Only notes the refusal, like handleCallAccept.
     */
    private fun handleCallDeny(msgData: JSONObject) {
        val caller = msgData.optString("sender", "")

        runOnUiThread {
            addMessage("❌ $caller rechazó la llamada")
        }
    }

    /**
     * Integer division rounds down, so 1536 gives "1 KB" and 5000000 gives "4 MB".
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    /**
     * A percent of 0 hides both views and clears the text. Any other value shows "text (n%)".
     * Views are looked up on each call and errors are ignored, and callers post it to the UI
     * thread.
     */
    private fun updateFileProgress(percent: Int, text: String) {
        try {
            val progressBar = findViewById<ProgressBar>(R.id.fileShareProgress)
            val progressText = findViewById<TextView>(R.id.fileShareProgressText)
            if (progressBar != null && progressText != null) {
                progressBar.visibility = if (percent > 0) View.VISIBLE else View.GONE
                progressText.visibility = if (percent > 0) View.VISIBLE else View.GONE
                progressBar.progress = percent
                progressText.text = if (percent > 0) "$text ($percent%)" else ""
            }
        } catch (e: Exception) {}
    }

    /**
     * Clearing running lets each loop end at its next check. Closing the sockets wakes the threads
     * blocked in receive or accept.
     */
    override fun onDestroy() {
        super.onDestroy()
        running = false
        // Closing this socket makes the blocked receive throw, so the UDP loop rechecks running
        // without waiting for its timeout.
        udpSocket?.close()
        tcpServer?.close()
        webServer?.stop()
        try {
            hotspotReservation?.close()
        } catch (e: Exception) {}
        // Replaces the send callback from initViews with a no-op, so that callback no longer calls
        // this activity's sendMessage.
        ChatFullscreenManager.setSendMessageCallback { }
    }


    // Neighbor tracking — stores both WiFi and hotspot IPs
    data class NeighborInfo(
        var nodeId: String = "",
        var wifiIp: String = "",
        var hotspotIp: String = "",
        var lastSeen: Long = 0
    ) {
        /**
         * Prefers the WiFi address and falls back to the hotspot address. With both empty it is
         * "", and sends to it then fail.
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
         * Called by handleFileAccept on the UDP thread, while sendFilesToNeighbor reads the flag
         * from its own thread.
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
