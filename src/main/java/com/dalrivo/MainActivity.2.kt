package com.dalrivo

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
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

class MainActivity : AppCompatActivity() {

    private lateinit var myDeviceInfo: TextView
    private lateinit var statusText: TextView

    private lateinit var neighborListView: ListView

    private lateinit var messageListView: ListView

    private lateinit var messageSection: FrameLayout

    // Canales
    private lateinit var channelSpinner: Spinner
    private lateinit var addChannelButton: Button
    private lateinit var channelAdapter: ArrayAdapter<String>
    /**
     * Backing list of channelAdapter; it must be changed in place and the adapter notified, since
     * the adapter holds this list object.
     */
    private val channelItems = mutableListOf<String>()

    // Control de mensajes
    private lateinit var encryptionSwitch: Switch
    private lateinit var encryptionKey: EditText
    private lateinit var floodingSwitch: Switch

    // Mensajería
    private lateinit var messageInput: EditText
    private lateinit var sendButton: Button
    private lateinit var fullscreenChatButton: Button
    private lateinit var fabMenu: FloatingActionButton

    // Sección Técnicas y Servidor Web
    private lateinit var technicalSection: LinearLayout
    private lateinit var repeaterSwitch: Switch
    private lateinit var webServerSection: LinearLayout
    private lateinit var webServerStatus: TextView
    private lateinit var webServerToggle: Switch
    private lateinit var webServerOpenBtn: Button

    private lateinit var advancedSection: LinearLayout
    private lateinit var advancedToggle: Switch
    private lateinit var portInput: EditText
    private lateinit var folderInput: EditText
    private lateinit var throttleInput: EditText
    private lateinit var logTextView: TextView

    // Sección de carpetas recibidas
    private lateinit var foldersSection: LinearLayout
    private lateinit var foldersListView: ListView
    private lateinit var foldersCount: TextView

    // Repetidor
    private lateinit var repeaterStatus: TextView
    private lateinit var repeaterInfo: TextView
    private lateinit var repeaterOptions: RadioGroup
    private lateinit var repeaterOptionManual: RadioButton
    private lateinit var repeaterOptionAuto: RadioButton
    private lateinit var repeaterOptionBoth: RadioButton

    // Gestores
    private lateinit var channelManager: ChannelManager
    private lateinit var roomManager: RoomManager
    private lateinit var messageHistory: MessageHistory

    // Estado
    private var isEncryptionEnabled = false
    /**
     * Flooding starts on and encryption starts off, matching the initial switch handling in this
     * class.
     */
    private var isFloodingEnabled = true
    /**
     * 1 is the manual mode, the same fallback used when no repeater option is checked.
     */
    private var selectedRepeaterOption = 1

    // Adapters
    private lateinit var neighborAdapter: ArrayAdapter<String>
    private lateinit var messageAdapter: ArrayAdapter<String>
    private lateinit var foldersAdapter: ArrayAdapter<String>

    // Listas
    private val neighborItems = mutableListOf<String>()
    private val messageItems = mutableListOf<String>()
    private lateinit var foldersSearchInput: EditText
    /**
     * Full set of received folders; folderItems holds only the text shown in the list.
     */
    private val allReceivedFolders = mutableListOf<ReceivedFolder>()

    // History of transfers
    private val transferHistory = mutableListOf<TransferRecord>()
    private val transferItems = mutableListOf<String>()

    private lateinit var transferAdapter: ArrayAdapter<String>
    private lateinit var transferListView: ListView
    private lateinit var transferCount: TextView
    private val folderItems = mutableListOf<String>()

    /**
     * Binds every view, adapter and listener, so it must run after the content view is set, or
     * each findViewById returns null and the non-null lateinit fields fail.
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
                // Positions are checked against channelItems because the spinner can report a
                // selection while that list is being rebuilt.
                if (position >= 0 && position < channelItems.size) {
                    // The current channel is set before its history loads, so the loaded messages
                    // and later sends refer to the same channel.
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
            // The key field is hidden while encryption is off.
            encryptionKey.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Toggle de Flooding
        floodingSwitch.setOnCheckedChangeListener { _, isChecked ->
            isFloodingEnabled = isChecked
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
                // Stored before the permission request so the repeater starts with the mode shown
                // on screen.
                selectedRepeaterOption = repeaterMode

                requestLocationPermissionAndStartRepeater()
            } else {
                // Ocultar opciones al desactivar
                repeaterOptions.visibility = View.GONE
                stopRepeater()
            }
        }

        // Listener para cambio de opción del repetidor
        repeaterOptions.setOnCheckedChangeListener { _, checkedId ->
            selectedRepeaterOption = when (checkedId) {
                R.id.repeaterOptionManual -> 1
                R.id.repeaterOptionAuto -> 2
                R.id.repeaterOptionBoth -> 3
                else -> 1
            }
        }

        // Enviar mensaje
        sendButton.setOnClickListener {
            val msg = messageInput.text.toString()
            // Only the empty string is rejected; a message of spaces is still sent.
            if (msg.isNotEmpty()) {
                sendMessage(msg)
                // Cleared only after sendMessage returns, so the text is kept if sending throws.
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

        // Messages typed in the fullscreen chat go through the same sendMessage, so encryption and
        // flooding settings apply there too.
        ChatFullscreenManager.setSendMessageCallback { msg ->
            sendMessage(msg)
        }

        // ===== FOLDERS SECTION =====
        // Adapter para carpetas recibidas
        foldersAdapter = ArrayAdapter(this, R.layout.list_item_black, folderItems)
        foldersListView.adapter = foldersAdapter
        // The position is used as an index into allReceivedFolders, and the click is ignored when
        // it falls outside that list.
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
                // A null Editable is treated as an empty query.
                filterFolders(s?.toString() ?: "")
            }
        })

        // ===== TRANSFER SECTION =====
        transferListView = findViewById(R.id.transferListView)
        transferCount = findViewById(R.id.transferCount)
        transferAdapter = ArrayAdapter(this, R.layout.list_item_black, transferItems)
        transferListView.adapter = transferAdapter
        // The position indexes transferHistory, and out-of-range clicks are ignored.
        transferListView.setOnItemClickListener { _, _, position, _ ->
            if (position < transferHistory.size) {
                val record = transferHistory[position]
                showTransferOptions(record)
            }
        }

        // Cargar canales
        updateChannelList()
    }
}
