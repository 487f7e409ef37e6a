/*
 * Loads and persists the settings screen's state. Ordinary options go to the private "settings"
 * SharedPreferences file, while SMB credentials and the Stock Tools API key go to an encrypted
 * preferences file. On creation it reads both stores into one immutable SettingsUiState held in a
 * MutableStateFlow. Every later change writes its store first and then copies the new value into
 * that state with update. Read helpers either return the cached state or, for credentials and the
 * network backend, read storage again on each call. It also runs SMB and Stock Tools connection
 * tests and an in-app update flow that checks a remote version, downloads an APK into the cache
 * and hands it to the system installer, reporting progress through the same state.
 */
package net.braletec.app.stocktake.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.TabletMode
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.update.AppUpdateClient
import net.braletec.app.stocktake.util.SmbClientManager
import net.braletec.app.stocktake.utils.DeviceUtils

/**
 * The Context given at construction is kept for the ViewModel's whole life and is used for
 * preferences, the package manager, FileProvider and starting the installer, so every method
 * depends on it.
 */
class SettingsViewModel(private val context: Context) : ViewModel() {

    /**
     * This is the only writable copy of the screen state, and uiState is its read-only view. Every
     * change goes through update, which applies the copy to the latest value atomically, so
     * concurrent edits from coroutines or the download callback do not overwrite each other.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // This runs once per ViewModel instance, and until the launched coroutine has run, uiState
        // holds the SettingsUiState defaults.
        loadSettings()
    }

    /**
     * Reads every persisted setting and publishes them in a single update, so observers see all
     * loaded values at once rather than field by field. Missing keys fall back to the defaults
     * passed to getString or getBoolean; for example, no "tablet_mode" entry gives AUTO.
     */
    private fun loadSettings() {
        viewModelScope.launch {
            // Load tablet mode setting
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Enum settings are stored by constant name. The stored text must match a constant
            // exactly, because the valueOf calls below only substitute a default for null, not for
            // an unknown name.
            val tabletModeName = prefs.getString("tablet_mode", "AUTO")
            // The device class is not persisted: it is recomputed on each load and only matters
            // when tablet mode is AUTO.
            val isTablet = DeviceUtils.isTablet(context)
            
            // Load button sounds setting
            val buttonSoundsEnabled = prefs.getBoolean("button_sounds_enabled", false)
            
            // Load length export style setting
            val lengthExportStyleName = prefs.getString("length_export_style", "TALLY_CHART")
            
            // Load pack export style setting
            val packExportStyleName = prefs.getString("pack_export_style", "LIST")
            
            // Load device name
            val deviceName = prefs.getString("device_name", "") ?: ""
            
            // Load default staff names
            val defaultStaffNames = prefs.getString("default_staff_names", "") ?: ""
            
            // Load screen rotation setting
            val lockScreenRotation = prefs.getBoolean("lock_screen_rotation", true)
            
            // Load scan control mode setting
            val scanControlModeName = prefs.getString("scan_control_mode", "TOGGLE")
            
            // Load export location settings
            val exportLocationModeName = prefs.getString("export_location_mode", "USE_LAST_LOCATION")
            // The two location pairs are kept separately: the folder the user chose, and the last
            // folder exported to. The export location mode decides which pair
            // getDefaultExportLocationUri and getDefaultExportLocationName return.
            val defaultExportLocationUri = prefs.getString("default_export_location_uri", null)
            val defaultExportLocationName = prefs.getString("default_export_location_name", null)
            val lastExportLocationUri = prefs.getString("last_export_location_uri", null)
            val lastExportLocationName = prefs.getString("last_export_location_name", null)
            

            
            // Load SMB configuration
            val smbCreateDeviceFolder = prefs.getBoolean("smb_create_device_folder", true)

            // Load Stock Tools configuration (API key lives in encrypted storage)
            val stockToolsBaseUrl = prefs.getString("stocktools_base_url", "") ?: ""
            
            // Load network export backend setting
            val networkExportBackendName = prefs.getString("network_export_backend", "SMB")
            // This uses the same key and the same SMB default as getNetworkExportBackend, so the
            // screen and that getter agree on the backend.
            val networkExportBackend = NetworkExportBackend.valueOf(networkExportBackendName ?: "SMB")
            
            // SMB fields come from encrypted storage. If opening or reading it fails,
            // loadSmbConfig returns blank fields with WORKGROUP, so the screen shows empty values
            // instead of the load failing.
            val smbConfig = loadSmbConfig()
            
            _uiState.update { 
                it.copy(
                    tabletMode = TabletMode.valueOf(tabletModeName ?: "AUTO"),
                    isTablet = isTablet,
                    buttonSoundsEnabled = buttonSoundsEnabled,
                    lengthExportStyle = LengthExportStyle.valueOf(lengthExportStyleName ?: "TALLY_CHART"),
                    packExportStyle = PackExportStyle.valueOf(packExportStyleName ?: "LIST"),
                    deviceName = deviceName,
                    defaultStaffNames = defaultStaffNames,
                    lockScreenRotation = lockScreenRotation,
                    scanControlMode = ScanControlMode.valueOf(scanControlModeName ?: "TOGGLE"),
                    exportLocationMode = ExportLocationMode.valueOf(exportLocationModeName ?: "USE_LAST_LOCATION"),
                    defaultExportLocationUri = defaultExportLocationUri,
                    defaultExportLocationName = defaultExportLocationName,
                    lastExportLocationUri = lastExportLocationUri,
                    lastExportLocationName = lastExportLocationName,

                    smbServer = smbConfig.server,
                    smbShare = smbConfig.share,
                    smbUsername = smbConfig.username,
                    smbPassword = "",
                    smbWorkgroup = smbConfig.workgroup,
                    smbCreateDeviceFolder = smbCreateDeviceFolder,
                    stockToolsBaseUrl = stockToolsBaseUrl,
                    // The stored key is never echoed back to the UI; a blank field
                    // on save means "keep the existing key".
                    stockToolsApiKey = "",
                    networkExportBackend = networkExportBackend
                )
            }
        }
    }

    /**
     * Each on...Change setter follows the same order. It persists with apply(), which updates the
     * in-memory preferences at once and writes to disk in the background, and then mirrors the
     * value into uiState so the screen and the cached getters agree.
     */
    fun onTabletModeChange(mode: TabletMode) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("tablet_mode", mode.name).apply()
            _uiState.update { it.copy(tabletMode = mode) }
        }
    }

    /**
     * Dropdown open flags are screen-only state and are never persisted, so a new ViewModel starts
     * with the SettingsUiState default.
     */
    fun onTabletModeDropdownExpandedChange(expanded: Boolean) {
        _uiState.update { it.copy(isTabletModeDropdownExpanded = expanded) }
    }

    fun onButtonSoundsChange(enabled: Boolean) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("button_sounds_enabled", enabled).apply()
            _uiState.update { it.copy(buttonSoundsEnabled = enabled) }
        }
    }

    /**
     * The style is stored by constant name, and loadSettings reads it back with TALLY_CHART as the
     * default.
     */
    fun onLengthExportStyleChange(style: LengthExportStyle) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("length_export_style", style.name).apply()
            _uiState.update { it.copy(lengthExportStyle = style) }
        }
    }

    fun onLengthExportStyleDropdownExpandedChange(expanded: Boolean) {
        _uiState.update { it.copy(isLengthExportStyleDropdownExpanded = expanded) }
    }

    /**
     * The style is stored by constant name, and loadSettings reads it back with LIST as the
     * default.
     */
    fun onPackExportStyleChange(style: PackExportStyle) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("pack_export_style", style.name).apply()
            _uiState.update { it.copy(packExportStyle = style) }
        }
    }

    fun onPackExportStyleDropdownExpandedChange(expanded: Boolean) {
        _uiState.update { it.copy(isPackExportStyleDropdownExpanded = expanded) }
    }

    /**
     * The text is stored exactly as given, with no trimming or validation, so leading or trailing
     * spaces persist and are returned by getDeviceName.
     */
    fun onDeviceNameChange(deviceName: String) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("device_name", deviceName).apply()
            _uiState.update { it.copy(deviceName = deviceName) }
        }
    }

    /**
     * All names are kept as one string exactly as entered; this class never splits or checks it.
     */
    fun onDefaultStaffNamesChange(defaultStaffNames: String) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("default_staff_names", defaultStaffNames).apply()
            _uiState.update { it.copy(defaultStaffNames = defaultStaffNames) }
        }
    }

    /**
     * When the key is absent, loadSettings defaults this to true, so rotation starts locked until
     * the user changes it.
     */
    fun onLockScreenRotationChange(locked: Boolean) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("lock_screen_rotation", locked).apply()
            _uiState.update { it.copy(lockScreenRotation = locked) }
        }
    }


    // Function to get the current tablet mode setting
    fun isTabletModeEnabled(): Boolean {
        // Turns the three-way setting into a yes/no answer. AUTO defers to the detected device
        // class, so AUTO on a device DeviceUtils reports as a tablet gives true. ON and OFF ignore
        // the device entirely.
        return when (_uiState.value.tabletMode) {
            TabletMode.AUTO -> _uiState.value.isTablet
            TabletMode.ON -> true
            TabletMode.OFF -> false
        }
    }
    
    // Function to get the current button sounds setting
    fun isButtonSoundsEnabled(): Boolean {
        // This getter and the ones below read the cached uiState, not preferences, so they return
        // whatever the last load or setter put there.
        return _uiState.value.buttonSoundsEnabled
    }
    
    // Function to get the current length export style setting
    fun getLengthExportStyle(): LengthExportStyle {
        return _uiState.value.lengthExportStyle
    }
    
    // Function to get the current pack export style setting
    fun getPackExportStyle(): PackExportStyle {
        return _uiState.value.packExportStyle
    }
    
    // Function to get the current device name
    fun getDeviceName(): String {
        return _uiState.value.deviceName
    }
    
    // Function to get the current export location mode
    fun getExportLocationMode(): ExportLocationMode {
        return _uiState.value.exportLocationMode
    }
    
    // Function to get the current default staff names
    fun getDefaultStaffNames(): String {
        return _uiState.value.defaultStaffNames
    }
    
    // Function to get the current screen rotation lock setting
    fun isScreenRotationLocked(): Boolean {
        return _uiState.value.lockScreenRotation
    }
    
    /**
     * Only one section name is stored, so recording a new one replaces the previous one, and
     * passing null leaves none recorded.
     */
    fun onSectionExpandedChange(sectionName: String?) {
        _uiState.update { it.copy(expandedSection = sectionName) }
    }
    

    
    /**
     * The mode is stored by constant name, like the other enum settings, and loadSettings reads it
     * back with TOGGLE as the default.
     */
    fun onScanControlModeChange(mode: ScanControlMode) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("scan_control_mode", mode.name).apply()
            _uiState.update { it.copy(scanControlMode = mode) }
        }
    }
    
    fun onScanControlModeDropdownExpandedChange(expanded: Boolean) {
        _uiState.update { it.copy(isScanControlModeDropdownExpanded = expanded) }
    }
    
    /**
     * Changing the mode leaves both stored locations untouched; it only changes which pair the
     * location getters pick.
     */
    fun onExportLocationModeChange(mode: ExportLocationMode) {
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            prefs.edit().putString("export_location_mode", mode.name).apply()
            _uiState.update { it.copy(exportLocationMode = mode) }
        }
    }
    
    /**
     * A null uri removes both default-location keys. Otherwise the URI string and the name are
     * written together, so the pair always changes as one.
     */
    fun onDefaultExportLocationChange(uri: Uri?, locationName: String?) {
        Log.d("SettingsViewModel", "onDefaultExportLocationChange called")
        Log.d("SettingsViewModel", "URI: $uri")
        Log.d("SettingsViewModel", "Location name: $locationName")
        
        viewModelScope.launch {
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            
            // Both keys go through one editor and one apply(), so the URI and its name are
            // committed together.
            if (uri != null) {
                val uriString = uri.toString()
                Log.d("SettingsViewModel", "Saving URI string: $uriString")
                Log.d("SettingsViewModel", "Saving location name: $locationName")
                editor.putString("default_export_location_uri", uriString)
                editor.putString("default_export_location_name", locationName)
            } else {
                Log.d("SettingsViewModel", "Removing default export location")
                editor.remove("default_export_location_uri")
                editor.remove("default_export_location_name")
            }
            editor.apply()
            
            Log.d("SettingsViewModel", "Preferences saved")
            
            // The state takes locationName even when uri is null, so passing a null URI with a
            // name shows that name beside a null URI until the next load.
            _uiState.update { 
                val newState = it.copy(
                    defaultExportLocationUri = uri?.toString(),
                    defaultExportLocationName = locationName
                )
                Log.d("SettingsViewModel", "UI state updated - URI: ${newState.defaultExportLocationUri}, Name: ${newState.defaultExportLocationName}")
                newState
            }
        }
    }
    
    /**
     * Unlike the default-location setter, a null uri is ignored here: it returns early, leaving
     * the earlier last-used location in both preferences and state.
     */
    fun onLastExportLocationChange(uri: Uri?, locationName: String?) {
        Log.d("SettingsViewModel", "=== onLastExportLocationChange START ===")
        Log.d("SettingsViewModel", "URI parameter: $uri")
        Log.d("SettingsViewModel", "Location name parameter: $locationName")
        Log.d("SettingsViewModel", "URI is null: ${uri == null}")
        
        if (uri == null) {
            Log.w("SettingsViewModel", "URI is null - cannot save last location")
            return
        }
        
        viewModelScope.launch {
            try {
                Log.d("SettingsViewModel", "Inside viewModelScope.launch")
                
                val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                Log.d("SettingsViewModel", "Got SharedPreferences")
                
                val uriString = uri.toString()
                Log.d("SettingsViewModel", "URI string: $uriString")
                Log.d("SettingsViewModel", "Location name: $locationName")
                
                val editor = prefs.edit()
                Log.d("SettingsViewModel", "Editing preferences")
                
                editor.putString("last_export_location_uri", uriString)
                editor.putString("last_export_location_name", locationName)
                Log.d("SettingsViewModel", "Put values in editor")
                
                Log.d("SettingsViewModel", "About to apply preferences")
                val applyResult = editor.apply()
                Log.d("SettingsViewModel", "Preferences apply() called, result: $applyResult")
                
                // Verify the save worked
                val savedUri = prefs.getString("last_export_location_uri", null)
                // Reading back straight after apply() sees the in-memory copy, which apply() has
                // already updated, so these checks match even before the disk write has finished.
                val savedName = prefs.getString("last_export_location_name", null)
                Log.d("SettingsViewModel", "Verification - Saved URI: $savedUri")
                Log.d("SettingsViewModel", "Verification - Saved Name: $savedName")
                Log.d("SettingsViewModel", "URI matches: ${savedUri == uriString}")
                Log.d("SettingsViewModel", "Name matches: ${savedName == locationName}")
                
                Log.d("SettingsViewModel", "Updating UI state")
                // The state stores the same string form that was just written to preferences, so
                // the two stay identical.
                _uiState.update { state ->
                    val newState = state.copy(
                        lastExportLocationUri = uriString,
                        lastExportLocationName = locationName
                    )
                    Log.d("SettingsViewModel", "UI state updated")
                    Log.d("SettingsViewModel", "New state - Last URI: ${newState.lastExportLocationUri}")
                    Log.d("SettingsViewModel", "New state - Last Name: ${newState.lastExportLocationName}")
                    Log.d("SettingsViewModel", "=== onLastExportLocationChange END ===")
                    newState
                }
            } catch (e: Exception) {
                // Any exception is only logged, and the caller gets no signal. If the failure
                // comes before the update, uiState keeps its previous last-location values.
                Log.e("SettingsViewModel", "Exception in onLastExportLocationChange", e)
                Log.e("SettingsViewModel", "Exception stack trace", e)
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Picks the stored location that matches the mode and parses the string back into a Uri. It
     * returns null when that slot was never set; for example, USE_CUSTOM_FOLDER with no folder
     * chosen gives null even if a last location exists.
     */
    fun getDefaultExportLocationUri(): Uri? {
        Log.d("SettingsViewModel", "getDefaultExportLocationUri called")
        Log.d("SettingsViewModel", "Export location mode: ${_uiState.value.exportLocationMode}")
        
        return when (_uiState.value.exportLocationMode) {
            ExportLocationMode.USE_LAST_LOCATION -> {
                Log.d("SettingsViewModel", "Using last location")
                Log.d("SettingsViewModel", "Last export location URI string: ${_uiState.value.lastExportLocationUri}")
                val uri = _uiState.value.lastExportLocationUri?.let { Uri.parse(it) }
                Log.d("SettingsViewModel", "Parsed last location URI: $uri")
                uri
            }
            ExportLocationMode.USE_CUSTOM_FOLDER -> {
                Log.d("SettingsViewModel", "Using custom folder")
                Log.d("SettingsViewModel", "Default export location URI string: ${_uiState.value.defaultExportLocationUri}")
                val uri = _uiState.value.defaultExportLocationUri?.let { Uri.parse(it) }
                Log.d("SettingsViewModel", "Parsed custom folder URI: $uri")
                uri
            }
        }
    }
    
    /**
     * Unlike the URI getter, the last-location branch never returns null: with no saved name it
     * returns the fixed label. The custom-folder branch can return null.
     */
    fun getDefaultExportLocationName(): String? {
        return when (_uiState.value.exportLocationMode) {
            ExportLocationMode.USE_LAST_LOCATION -> _uiState.value.lastExportLocationName ?: "Last used location"
            ExportLocationMode.USE_CUSTOM_FOLDER -> _uiState.value.defaultExportLocationName
        }
    }
    
    /**
     * The result depends on the platform version. On API 29 (Q) and later, where scoped storage
     * applies, it is the MediaStore Downloads collection URI. Before that, it is a file URI built
     * from the public Downloads directory, or null if that directory is unavailable.
     */
    fun getDownloadsFolderUri(): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ uses scoped storage, Downloads is available as a URI
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        } else {
            // For older versions, we can access the Downloads folder directly
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.let {
                Uri.fromFile(it)
            }
        }
    }
    
    // SMB Configuration Management Methods
    
    private fun getEncryptedPrefs(): SharedPreferences {
        // The master key and the encrypted file are built afresh on every call. The AES256_GCM
        // master key lives in the Android Keystore, and the same key and file name must be used
        // each time for existing entries to decrypt.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        
        // Key names are encrypted with AES256_SIV, which is deterministic, so a lookup by a plain
        // name such as "smb_server" finds its entry; values use AES256_GCM. The "smb_credentials"
        // file also holds "stocktools_api_key".
        return EncryptedSharedPreferences.create(
            context,
            "smb_credentials",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
    
    /**
     * Reads the five SMB fields fresh from encrypted storage on each call. Absent entries become
     * empty strings, except workgroup, which defaults to WORKGROUP. Any failure to open or read
     * the store yields that same blank config instead of throwing.
     */
    private fun loadSmbConfig(): SmbClientManager.SmbConfig {
        try {
            val encryptedPrefs = getEncryptedPrefs()
            return SmbClientManager.SmbConfig(
                server = encryptedPrefs.getString("smb_server", "") ?: "",
                share = encryptedPrefs.getString("smb_share", "") ?: "",
                username = encryptedPrefs.getString("smb_username", "") ?: "",
                password = encryptedPrefs.getString("smb_password", "") ?: "",
                workgroup = encryptedPrefs.getString("smb_workgroup", "WORKGROUP") ?: "WORKGROUP"
            )
        } catch (e: Exception) {
            Log.e("SettingsViewModel", "Error loading SMB config", e)
            return SmbClientManager.SmbConfig("", "", "", "", "WORKGROUP")
        }
    }
    
    /**
     * Saves all SMB fields at once. A blank password keeps the stored one: with "pw1" stored,
     * saving an empty password field writes "pw1" again. This lets the screen leave the password
     * field empty without erasing it.
     */
    fun onSmbConfigChange(server: String, share: String, username: String, password: String, workgroup: String, createDeviceFolder: Boolean = false) {
        viewModelScope.launch {
            try {
                // This must be read before the write below, because the current password exists
                // only in storage. If loading fails, it reads as empty, and a blank field then
                // stores an empty password.
                val existingConfig = loadSmbConfig()
                val passwordToSave = if (password.isBlank()) existingConfig.password else password
                
                val encryptedPrefs = getEncryptedPrefs()
                encryptedPrefs.edit().apply {
                    putString("smb_server", server)
                    putString("smb_share", share)
                    putString("smb_username", username)
                    putString("smb_password", passwordToSave)
                    // A blank or whitespace-only workgroup is stored as WORKGROUP, and the state
                    // gets the same substitution, so the screen matches storage.
                    putString("smb_workgroup", workgroup.ifBlank { "WORKGROUP" })
                    apply()
                }
                
                // Save createDeviceFolder to regular preferences
                val regularPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                regularPrefs.edit()
                    .putBoolean("smb_create_device_folder", createDeviceFolder)
                    .apply()
                
                // The password is kept blank in state after saving, so the screen never holds it.
                // Later reads go to storage through loadSmbConfig.
                _uiState.update { 
                    it.copy(
                        smbServer = server,
                        smbShare = share,
                        smbUsername = username,
                        smbPassword = "",
                        smbWorkgroup = workgroup.ifBlank { "WORKGROUP" },
                        smbCreateDeviceFolder = createDeviceFolder
                    )
                }
            } catch (e: Exception) {
                Log.e("SettingsViewModel", "Error saving SMB config", e)
            }
        }
    }
    
    /**
     * Tests the saved configuration, not unsaved input, so fields must be saved with
     * onSmbConfigChange first. The busy flag is set and the old result cleared before any work,
     * and every exit below sets the flag back to false.
     */
    fun testSmbConnection() {
        viewModelScope.launch {
            _uiState.update { it.copy(smbTestResult = null, isTestingSmbConnection = true) }
            
            val smbConfig = loadSmbConfig()
            
            // Validate configuration
            if (smbConfig.server.isBlank() || smbConfig.share.isBlank() || 
                smbConfig.username.isBlank() || smbConfig.password.isBlank()) {
                // Server, share, username and password must all be non-blank. Workgroup is not
                // checked because loading already substitutes WORKGROUP.
                _uiState.update { 
                    it.copy(
                        smbTestResult = "Error: Please fill in all SMB configuration fields",
                        isTestingSmbConnection = false
                    )
                }
                return@launch
            }
            
            // Test the connection (place blocking IO on IO dispatcher)
            val result = withContext(Dispatchers.IO) {
                // A new SmbClientManager is created for each test, and its Result carries either
                // success or the exception whose message is shown.
                SmbClientManager().testConnection(smbConfig)
            }

            // A failure whose exception has no message is shown as "Unknown error".
            _uiState.update { currentState ->
                currentState.copy(
                    smbTestResult = if (result.isSuccess) {
                        "Connection successful!"
                    } else {
                        "Connection failed: ${result.exceptionOrNull()?.message ?: "Unknown error"}"
                    },
                    isTestingSmbConnection = false
                )
            }
        }
    }
    
    /**
     * Returns the stored config only when the same four fields that testSmbConnection checks are
     * non-blank, and null otherwise; isSmbConfigComplete applies the same test as a Boolean.
     */
    fun getSmbConfig(): SmbClientManager.SmbConfig? {
        val config = loadSmbConfig()
        return if (config.server.isBlank() || config.share.isBlank() || 
                   config.username.isBlank() || config.password.isBlank()) {
            null
        } else {
            config
        }
    }
    
    fun isSmbConfigComplete(): Boolean {
        val config = loadSmbConfig()
        return config.server.isNotBlank() && config.share.isNotBlank() && 
               config.username.isNotBlank() && config.password.isNotBlank()
    }
    
    /**
     * This getter and those below it read encrypted storage again on every call and turn a blank
     * value into null, so callers can tell unset from set.
     */
    fun getDefaultSmbServer(): String? {
        return loadSmbConfig().server.takeIf { it.isNotBlank() }
    }
    
    fun getDefaultSmbShare(): String? {
        return loadSmbConfig().share.takeIf { it.isNotBlank() }
    }
    
    fun getDefaultSmbUsername(): String? {
        return loadSmbConfig().username.takeIf { it.isNotBlank() }
    }
    
    /**
     * Together with getSmbConfig, this is how the stored password leaves the class, since uiState
     * always holds it blank.
     */
    fun getDefaultSmbPassword(): String? {
        return loadSmbConfig().password.takeIf { it.isNotBlank() }
    }
    
    fun getDefaultSmbWorkgroup(): String? {
        return loadSmbConfig().workgroup.takeIf { it.isNotBlank() }
    }
    
    /**
     * Reads preferences directly, with the same default of true as loadSettings, rather than the
     * cached state.
     */
    fun getSmbCreateDeviceFolder(): Boolean {
        val regularPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return regularPrefs.getBoolean("smb_create_device_folder", true)
    }
    
    /**
     * Unlike most setters, this writes and updates state synchronously on the calling thread. It
     * changes only the flag and leaves the encrypted SMB fields alone.
     */
    fun onSmbCreateDeviceFolderChange(createDeviceFolder: Boolean) {
        val regularPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        regularPrefs.edit()
            .putBoolean("smb_create_device_folder", createDeviceFolder)
            .apply()
        _uiState.update { it.copy(smbCreateDeviceFolder = createDeviceFolder) }
    }

    // Stock Tools API configuration. The API key is stored with the SMB
    // credentials in encrypted storage and never echoed back to the UI.

    private fun loadStockToolsConfig(): StockToolsConfig {
        // The base URL comes from plain preferences and the key from the encrypted file. A failure
        // reading the key yields an empty key while the URL is still returned.
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("stocktools_base_url", "") ?: ""
        val apiKey = try {
            getEncryptedPrefs().getString("stocktools_api_key", "") ?: ""
        } catch (e: Exception) {
            Log.e("SettingsViewModel", "Error loading Stock Tools API key", e)
            ""
        }
        return StockToolsConfig(baseUrl = baseUrl, apiKey = apiKey)
    }

    /**
     * Trims the URL before storing it and keeps the existing key when the key field is blank, so
     * saving with an empty key field after a key was stored writes that key again. The two values
     * go to different files with separate apply() calls.
     */
    fun onStockToolsConfigChange(baseUrl: String, apiKey: String) {
        viewModelScope.launch {
            try {
                // A blank key field on save means "keep the existing key".
                val existingConfig = loadStockToolsConfig()
                val keyToSave = if (apiKey.isBlank()) existingConfig.apiKey else apiKey

                context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("stocktools_base_url", baseUrl.trim())
                    .apply()

                getEncryptedPrefs().edit()
                    .putString("stocktools_api_key", keyToSave)
                    .apply()

                _uiState.update {
                    // The key is left blank in state after saving, as at load, so it is never
                    // shown back on screen.
                    it.copy(stockToolsBaseUrl = baseUrl.trim(), stockToolsApiKey = "")
                }
            } catch (e: Exception) {
                Log.e("SettingsViewModel", "Error saving Stock Tools config", e)
            }
        }
    }

    /**
     * Runs two calls in order against the saved config. A health check comes first, so an
     * unreachable server is reported as such, and then a list of open sessions, whose count goes
     * into the message. The busy flag is cleared on every exit.
     */
    fun testStockToolsConnection() {
        viewModelScope.launch {
            _uiState.update { it.copy(stockToolsTestResult = null, isTestingStockToolsConnection = true) }

            val config = loadStockToolsConfig()
            // Stops before any network call when the config is not complete, clearing the busy
            // flag and showing the fixed error.
            if (!config.isComplete) {
                _uiState.update {
                    it.copy(
                        stockToolsTestResult = "Error: Please enter both the base URL and API key",
                        isTestingStockToolsConnection = false
                    )
                }
                return@launch
            }

            // One client instance serves both the health call and the sessions call.
            val apiClient = StockToolsApiClient()

            // First check the server is reachable at all
            val healthResult = apiClient.checkHealth(config)
            // When the health check fails, the sessions call is skipped and the failure reason is
            // shown, or "unknown error" if there is no message.
            if (healthResult.isFailure) {
                val reason = healthResult.exceptionOrNull()?.message ?: "unknown error"
                _uiState.update {
                    it.copy(
                        stockToolsTestResult = "Cannot reach server: $reason",
                        isTestingStockToolsConnection = false
                    )
                }
                return@launch
            }

            // Then query the open sessions
            val sessionsResult = apiClient.listOpenSessions(config)
            val message = if (sessionsResult.isSuccess) {
                // A successful result whose value is null counts as 0 sessions; for example, three
                // open sessions give "Connection successful (3 open session(s))".
                val count = sessionsResult.getOrNull()?.size ?: 0
                "Connection successful ($count open session(s))"
            } else {
                "Connection failed: ${sessionsResult.exceptionOrNull()?.message ?: "unknown error"}"
            }

            _uiState.update {
                it.copy(stockToolsTestResult = message, isTestingStockToolsConnection = false)
            }
        }
    }

    /**
     * Returns null when the config is incomplete, so a non-null result can be used directly. It
     * reads storage on every call.
     */
    fun getStockToolsConfig(): StockToolsConfig? {
        val config = loadStockToolsConfig()
        return config.takeIf { it.isComplete }
    }

    fun isStockToolsConfigComplete(): Boolean {
        return loadStockToolsConfig().isComplete
    }

    /**
     * Reads preferences directly rather than uiState, using the same key and SMB default as
     * loadSettings.
     */
    fun getNetworkExportBackend(): NetworkExportBackend {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val networkExportBackendName = prefs.getString("network_export_backend", "SMB")
        return NetworkExportBackend.valueOf(networkExportBackendName ?: "SMB")
    }
    
    /**
     * Writes the preference and updates state synchronously on the calling thread, without
     * launching a coroutine.
     */
    fun onNetworkExportBackendChange(backend: NetworkExportBackend) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs.edit().putString("network_export_backend", backend.name).apply()
        _uiState.update { it.copy(networkExportBackend = backend) }
    }

    /**
     * Starts a version check unless one is already checking or downloading; force skips that
     * guard. The state is reset first, clearing any offered update, message, progress and
     * permission flag, so earlier results don't show during the new check.
     */
    fun checkForAppUpdate(force: Boolean = false) {
        val currentCheckState = _uiState.value.appUpdateCheckState
        if (!force && (currentCheckState == AppUpdateCheckState.Checking || currentCheckState == AppUpdateCheckState.Downloading)) return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    appUpdateCheckState = AppUpdateCheckState.Checking,
                    availableAppUpdate = null,
                    appUpdateMessage = null,
                    appUpdateDownloadProgress = null,
                    needsInstallPermission = false
                )
            }

            // fetchRemoteVersion returns a Result, and exactly one of the onSuccess or onFailure
            // branches below runs.
            AppUpdateClient().fetchRemoteVersion()
                .onSuccess { remoteVersion ->
                    val installedVersionCode = currentInstalledVersionCode()
                    // Only a strictly higher versionCode counts as an update. For example, remote
                    // 42 against installed 41 gives Available, while 41 against 41, or a lower
                    // remote, gives UpToDate. versionName is used only in the message.
                    if (remoteVersion.versionCode > installedVersionCode) {
                        _uiState.update {
                            it.copy(
                                appUpdateCheckState = AppUpdateCheckState.Available,
                                availableAppUpdate = remoteVersion,
                                appUpdateMessage = "Version ${remoteVersion.versionName} is available"
                            )
                        }
                    } else {
                        _uiState.update {
                            it.copy(
                                appUpdateCheckState = AppUpdateCheckState.UpToDate,
                                availableAppUpdate = null,
                                appUpdateMessage = "You're on the latest version"
                            )
                        }
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // A failed check clears any offered update and shows the error message, or
                        // a fixed fallback when there is none.
                        it.copy(
                            appUpdateCheckState = AppUpdateCheckState.Error,
                            availableAppUpdate = null,
                            appUpdateMessage = error.message ?: "Could not check for updates"
                        )
                    }
                }
        }
    }

    /**
     * Needs an update offered by an earlier check and does nothing while a download is already
     * running. If the app may not request installs, it only raises needsInstallPermission and
     * returns without downloading; onInstallPermissionResult calls this method again once
     * permission is granted.
     */
    fun downloadAndInstallUpdate() {
        val remoteVersion = _uiState.value.availableAppUpdate ?: return
        if (_uiState.value.appUpdateCheckState == AppUpdateCheckState.Downloading) return

        if (!canInstallPackages()) {
            _uiState.update {
                it.copy(needsInstallPermission = true)
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    appUpdateCheckState = AppUpdateCheckState.Downloading,
                    appUpdateMessage = "Downloading update…",
                    appUpdateDownloadProgress = 0,
                    needsInstallPermission = false
                )
            }

            // The APK always goes to the same path under the cache directory, so each download
            // targets the same file.
            val apkFile = File(context.cacheDir, "updates/StockTake.apk")
            // The callback receives bytes downloaded and the total size, and progress is a whole
            // percentage clamped to 0–100. For example, 512 of 2048 gives 512*100/2048 = 25.
            // Multiplying before dividing keeps that precision, and a total of 0 or less gives
            // null, shown as a message without a percentage.
            AppUpdateClient().downloadApk(remoteVersion.apkUrl, apkFile) { downloaded, total ->
                val progress = if (total > 0) {
                    (downloaded * 100 / total).toInt().coerceIn(0, 100)
                } else {
                    null
                }
                _uiState.update {
                    it.copy(
                        appUpdateMessage = progress?.let { p -> "Downloading update… $p%" }
                            ?: "Downloading update…",
                        appUpdateDownloadProgress = progress
                    )
                }
            }.onSuccess { downloadedApk ->
                try {
                    // If launching throws, for example when FileProvider has no configured path
                    // covering the file, the catch below reports Error instead of leaving the
                    // state at Downloading.
                    launchApkInstaller(downloadedApk)
                    // After the prompt, state returns to Available with progress 100. The offered
                    // update stays set, so the download can be started again if installation is
                    // not completed.
                    _uiState.update {
                        it.copy(
                            appUpdateCheckState = AppUpdateCheckState.Available,
                            appUpdateMessage = "Install prompted — complete installation when asked",
                            appUpdateDownloadProgress = 100
                        )
                    }
                } catch (error: Exception) {
                    _uiState.update {
                        it.copy(
                            appUpdateCheckState = AppUpdateCheckState.Error,
                            appUpdateMessage = error.message ?: "Could not start installer"
                        )
                    }
                }
            }.onFailure { error ->
                _uiState.update {
                    // A failed download keeps the update offered so it can be retried, and clears
                    // the progress.
                    it.copy(
                        appUpdateCheckState = AppUpdateCheckState.Error,
                        availableAppUpdate = remoteVersion,
                        appUpdateMessage = error.message ?: "Download failed",
                        appUpdateDownloadProgress = null
                    )
                }
            }
        }
    }

    /**
     * Clears the permission flag once it has been acted on, so the same request is not seen again
     * on later state reads.
     */
    fun consumeNeedsInstallPermission() {
        _uiState.update { it.copy(needsInstallPermission = false) }
    }

    /**
     * Re-checks the permission itself instead of relying on the settings screen's result. When
     * allowed, it restarts through downloadAndInstallUpdate, which checks for an offered update
     * again.
     */
    fun onInstallPermissionResult() {
        if (canInstallPackages()) {
            downloadAndInstallUpdate()
        } else {
            _uiState.update {
                it.copy(
                    appUpdateMessage = "Allow installing unknown apps for StockTake, then tap Update again"
                )
            }
        }
    }

    /**
     * The package URI targets this app, so the system opens the install-unknown-apps setting for
     * this package.
     */
    fun createUnknownSourcesSettingsIntent(): Intent {
        return Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
    }

    /**
     * Reports whether this app may currently request package installs, a per-app setting the user
     * changes through the intent above.
     */
    private fun canInstallPackages(): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Shares the APK through a FileProvider content URI and grants the installer read access to
     * it. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Context that may
     * not be an Activity.
     */
    private fun launchApkInstaller(apkFile: File) {
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun currentInstalledVersionCode(): Long {
        // Returned as a Long so it compares directly with the remote versionCode in
        // checkForAppUpdate.
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }
}
