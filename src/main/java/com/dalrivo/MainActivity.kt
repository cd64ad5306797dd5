package com.dalrivo

import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.net.DatagramSocket
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Main screen that holds the mesh UI, the UDP and TCP sockets, and the worker threads that serve
 * them.
 */
class MainActivity : AppCompatActivity() {

    // Sockets for discovery (UDP) and messaging (TCP)
    private var udpSocket: DatagramSocket? = null
    private var tcpServer: ServerSocket? = null

    // Protocol ports used by the mesh
    private val DISCOVERY_PORT = 9999
    /**
     * Every node must use the same two ports, because peers are found and reached only on these
     * fixed numbers.
     */
    private val MESSAGE_PORT = 9998

    // Discovery interval (ms) and hop limit
    private val DISCOVERY_INTERVAL = 3000L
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
    private var isTechnicalMode = false
    private var isFullscreenChat = false
    private lateinit var fullscreenChatButton: Button
    private lateinit var messageSection: FrameLayout
    private lateinit var technicalSection: LinearLayout
    private lateinit var advancedSection: LinearLayout
    private lateinit var logSection: LinearLayout
    private var showServerLog = false
    private lateinit var advancedToggle: Switch
    private lateinit var logTextView: TextView
    private lateinit var encryptionSwitch: Switch
    private lateinit var encryptionKey: EditText
    private var isEncryptionEnabled = false

    private lateinit var neighborAdapter: ArrayAdapter<String>
    private var neighborListView: ListView? = null
    private lateinit var messageAdapter: ArrayAdapter<String>
    private lateinit var messageListView: ListView
    private lateinit var channelSpinner: Spinner
    private lateinit var channelAdapter: ArrayAdapter<String>
    private lateinit var addChannelButton: Button

    private var floodingSwitch: Switch? = null
    private var repeaterSwitch: Switch? = null
    private lateinit var messageInput: EditText
    private lateinit var sendButton: Button

    private var selectedRepeaterOption = 1
    private var hotspotIp = ""
    private var hotspotReservation: WifiManager.LocalOnlyHotspotReservation? = null

    private var localIp: String = ""
    private var nodeId: String = ""
    private var isFloodingEnabled = true

    // Neighbor and message data structures
    private val neighbors = mutableMapOf<String, NeighborInfo>()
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
    private var foldersListView: ListView? = null
    private lateinit var foldersAdapter: ArrayAdapter<String>
    private val folderItems = mutableListOf<String>()
    private lateinit var transferCount: TextView
    private lateinit var transferSection: LinearLayout
    private lateinit var transferListView: ListView
    private lateinit var transferAdapter: ArrayAdapter<String>
    private val transferItems = mutableListOf<String>()

    // --- Menu button ---
    private lateinit var fabMenu: FloatingActionButton

    // --- Web server ---
    private var webServer: WebServer? = null
    private var webServerToggle: Switch? = null
    private lateinit var webServerSection: LinearLayout
    private lateinit var webServerStatus: TextView
    private lateinit var webServerOpenBtn: Button
    private var webServerPort = 8080

    // Resource throttling
    private lateinit var portInput: EditText
    private lateinit var folderInput: EditText
    private lateinit var throttleInput: EditText
    /**
     * Starts at 20, the same value as the default throttlePercent, so the two agree until the user
     * changes the throttle.
     */
    private val throttler = ResourceThrottler(20)

    // Pending file transfer requests
    private val pendingOutgoingFiles = mutableListOf<OutgoingFileRequest>()
    private val pendingIncomingFiles = mutableListOf<IncomingFileRequest>()
    private var currentPendingFile: IncomingFileRequest? = null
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
     * Each picker needs its own distinct code so a returned result can be matched to the request
     * that opened it.
     */
    companion object {
        // File picker request codes
        private const val REQUEST_FOLDER_PICKER = 100
        private const val REQUEST_FILE_PICKER = 101
        private const val REQUEST_MULTI_FILES = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must follow setContentView, since the views are looked up in the inflated layout;
        // touching any lateinit view before this throws UninitializedPropertyAccessException.
        initViews()
        initNetwork()
        loadHistory()
        // Set before the worker threads are launched, so they can never read it as false at
        // start-up.
        running = true
        // Socket receive and accept calls block, and Android throws NetworkOnMainThreadException
        // for network use on the main thread, so discovery and the TCP server each get a
        // background thread.
        thread { startDiscovery() }
        thread { startTcpServer() }
        // Posted to the main looper, so the periodic announce starts on the UI thread 1000 ms
        // after onCreate instead of running inline here.
        Handler(Looper.getMainLooper()).postDelayed({ startPeriodicAnnounce() }, 1000)
    }

}
