/*
 * Holds the settings screen's display state as one immutable value: the chosen options, whether
 * each option's dropdown is open, the export location choices, the SMB and StockTools connection
 * fields with their test flags and results, and the app update check status. Because every field
 * is a val, a changed screen is a new instance rather than an edit of this one.
 */
package net.braletec.app.stocktake.ui.screens.settings

import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.TabletMode
import net.braletec.app.stocktake.data.update.RemoteAppVersion

/**
 * Every parameter has a default, so SettingsUiState() alone yields a full state, with AUTO tablet
 * mode, SMB as the network backend, "WORKGROUP" as the SMB workgroup and an Idle update check. The
 * data class copy(...) replaces the named fields and keeps the rest. Nullable fields such as
 * smbTestResult or appUpdateDownloadProgress stay null until they are set.
 */
data class SettingsUiState(
    val tabletMode: TabletMode = TabletMode.AUTO,
    val isTabletModeDropdownExpanded: Boolean = false,
    val isTablet: Boolean = false,
    val buttonSoundsEnabled: Boolean = false,
    val lengthExportStyle: LengthExportStyle = LengthExportStyle.TALLY_CHART,
    val isLengthExportStyleDropdownExpanded: Boolean = false,
    val packExportStyle: PackExportStyle = PackExportStyle.LIST,
    val isPackExportStyleDropdownExpanded: Boolean = false,
    val deviceName: String = "",
    val defaultStaffNames: String = "",
    val expandedSection: String? = null,
    val lockScreenRotation: Boolean = true,
    val scanControlMode: ScanControlMode = ScanControlMode.TOGGLE,
    val isScanControlModeDropdownExpanded: Boolean = false,
    val exportLocationMode: ExportLocationMode = ExportLocationMode.USE_LAST_LOCATION,
    val defaultExportLocationUri: String? = null,
    val defaultExportLocationName: String? = null,
    val lastExportLocationUri: String? = null,
    val lastExportLocationName: String? = null,
    // SMB backend
    val smbServer: String = "",
    val smbShare: String = "",
    val smbUsername: String = "",
    val smbPassword: String = "",
    val smbWorkgroup: String = "WORKGROUP",
    val smbCreateDeviceFolder: Boolean = true,
    val isTestingSmbConnection: Boolean = false,
    val smbTestResult: String? = null,
    // StockTools backend
    val stockToolsBaseUrl: String = "",
    val stockToolsApiKey: String = "",
    val isTestingStockToolsConnection: Boolean = false,
    val stockToolsTestResult: String? = null,
    // Shared
    val networkExportBackend: NetworkExportBackend = NetworkExportBackend.SMB,
    // App update check
    val appUpdateCheckState: AppUpdateCheckState = AppUpdateCheckState.Idle,
    val availableAppUpdate: RemoteAppVersion? = null,
    val appUpdateMessage: String? = null,
    val appUpdateDownloadProgress: Int? = null,
    val needsInstallPermission: Boolean = false,
)
