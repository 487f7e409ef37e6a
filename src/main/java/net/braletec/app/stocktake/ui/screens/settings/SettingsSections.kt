/*
 * Lays out each settings section as a composable that reads SettingsUiState and sends changes to
 * SettingsViewModel, which also holds every dropdown's expanded flag. Dropdowns, switches and
 * radio rows call the view model when touched, and the device and staff name fields call it on
 * each keystroke. Several callbacks and menu pieces are separate function objects that receive a
 * State from rememberUpdatedState, so they read the newest uiState. SettingTitle, SwitchRow and
 * RadioRow are the shared row layouts the sections build on.
 */
package net.braletec.app.stocktake.ui.screens.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.PackExportStyle

/**
 * The section bodies of SettingsScreen. Choices are saved as soon as they are made; the SMB and
 * Stock Tools fields are saved by their Save and Test buttons.
 */
@Composable
internal fun DisplaySectionContent(uiState: SettingsUiState, viewModel: SettingsViewModel) {
    // rememberUpdatedState gives the helpers a State that always holds the newest uiState, so
    // reads through it, even from lambdas made in an earlier composition, see current values.
    val state = rememberUpdatedState(uiState)
    // The description reports what isTablet detected for this device.
    SettingTitle(
        "Tablet Mode",
        "AUTO uses larger text on tablets (this device: ${if (uiState.isTablet) "tablet" else "phone"})"
    )
    // The expanded flag lives in the view model, so the box only reports taps through
    // onExpandedChange and opens when state says so.
    ExposedDropdownMenuBox(
        expanded = uiState.isTabletModeDropdownExpanded,
        onExpandedChange = viewModel::onTabletModeDropdownExpandedChange
    ) {
        // The helper's invoke runs inside the box's content lambda, where the box scope is also in
        // reach as a receiver.
        with(TabletModeDropdownBox(state, viewModel)) { invoke() }
    }
    // The switch callbacks are function objects over viewModel, and each call passes the new
    // checked value.
    SwitchRow(
        "Button Sounds",
        "Play a click when tally buttons are pressed",
        uiState.buttonSoundsEnabled,
        ButtonSoundsChangeRef(viewModel)
    )
    SwitchRow(
        "Lock Screen Rotation",
        "Keep the app in portrait",
        uiState.lockScreenRotation,
        LockScreenRotationRef(viewModel)
    )
    SettingTitle("Scan Control Mode", "TOGGLE: tap to start and stop scanning. HOLD: scan while held")
    // Follows the tablet mode box: expanded state sits in the view model, and the content comes
    // from a helper given the updated State.
    ExposedDropdownMenuBox(
        expanded = uiState.isScanControlModeDropdownExpanded,
        onExpandedChange = viewModel::onScanControlModeDropdownExpandedChange
    ) {
        with(ScanControlDropdownBox(state, viewModel)) { invoke() }
    }
}

/**
 * Export section: the two export style dropdowns, then the export location choice and its folder
 * buttons; context serves the content resolver and DocumentFile lookups for a picked folder.
 */
@Composable
internal fun ExportSectionContent(uiState: SettingsUiState, viewModel: SettingsViewModel, context: Context) {
    val state = rememberUpdatedState(uiState)
    SettingTitle("Length Tally Export Style", null)
    ExposedDropdownMenuBox(
        expanded = uiState.isLengthExportStyleDropdownExpanded,
        onExpandedChange = viewModel::onLengthExportStyleDropdownExpandedChange
    ) {
        // Read-only field that shows the current style with underscores turned into spaces;
        // menuAnchor with PrimaryNotEditable makes a tap open the menu rather than a keyboard.
        OutlinedTextField(
            value = uiState.lengthExportStyle.name.replace("_", " "),
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            trailingIcon = { LengthExportTrailingIcon(state)() }
        )
        ExposedDropdownMenu(
            expanded = uiState.isLengthExportStyleDropdownExpanded,
            onDismissRequest = { viewModel.onLengthExportStyleDropdownExpandedChange(false) }
        ) {
            // values() lists the styles in declaration order; a pick saves the style and then
            // closes the menu.
            LengthExportStyle.values().forEach { style ->
                DropdownMenuItem(
                    text = { LengthExportItemText(style)() },
                    onClick = {
                        viewModel.onLengthExportStyleChange(style)
                        viewModel.onLengthExportStyleDropdownExpandedChange(false)
                    }
                )
            }
        }
    }

    // Built like the length style box, with the trailing icon and item text written inline.
    SettingTitle("Pack Tally Export Style", null)
    ExposedDropdownMenuBox(
        expanded = uiState.isPackExportStyleDropdownExpanded,
        onExpandedChange = viewModel::onPackExportStyleDropdownExpandedChange
    ) {
        OutlinedTextField(
            value = uiState.packExportStyle.name.replace("_", " "),
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(uiState.isPackExportStyleDropdownExpanded) }
        )
        ExposedDropdownMenu(
            expanded = uiState.isPackExportStyleDropdownExpanded,
            onDismissRequest = { viewModel.onPackExportStyleDropdownExpandedChange(false) }
        ) {
            PackExportStyle.values().forEach { style ->
                DropdownMenuItem(
                    text = { Text(style.name.replace("_", " ")) },
                    onClick = {
                        viewModel.onPackExportStyleChange(style)
                        viewModel.onPackExportStyleDropdownExpandedChange(false)
                    }
                )
            }
        }
    }

    // The picked folder's permission is kept across restarts, so exports can start there later.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Keeps both the read and the write grant, the two the tree picker gives, before the
            // folder is stored.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The display name falls back to the URI's last path segment when DocumentFile gives
            // none; both can be null.
            val name = DocumentFile.fromTreeUri(context, uri)?.name ?: uri.lastPathSegment
            viewModel.onDefaultExportLocationChange(uri, name)
        }
    }
    SettingTitle("Export Location", null)
    // Each label shows the stored folder name or a placeholder, and a tap sets the mode at once.
    RadioRow(
        "Use last location (${uiState.lastExportLocationName ?: "none yet"})",
        uiState.exportLocationMode == ExportLocationMode.USE_LAST_LOCATION
    ) { viewModel.onExportLocationModeChange(ExportLocationMode.USE_LAST_LOCATION) }
    RadioRow(
        "Use custom folder (${uiState.defaultExportLocationName ?: "not set"})",
        uiState.exportLocationMode == ExportLocationMode.USE_CUSTOM_FOLDER
    ) { viewModel.onExportLocationModeChange(ExportLocationMode.USE_CUSTOM_FOLDER) }
    // The folder buttons show only in custom folder mode. Clear shows only once a folder is set,
    // and it stores null for both the uri and the name.
    if (uiState.exportLocationMode == ExportLocationMode.USE_CUSTOM_FOLDER) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // launch(null) opens the picker without a starting folder.
            Button(onClick = { folderPicker.launch(null) }, content = settingsSelectFolderLabel)
            if (uiState.defaultExportLocationUri != null) {
                OutlinedButton(
                    onClick = { viewModel.onDefaultExportLocationChange(null, null) },
                    content = settingsClearLabel
                )
            }
        }
    }
}

@Composable
internal fun DefaultsSectionContent(viewModel: SettingsViewModel, uiState: SettingsUiState) {
    // Each keystroke goes to the view model, and the field shows whatever uiState then holds.
    OutlinedTextField(
        value = uiState.deviceName,
        onValueChange = viewModel::onDeviceNameChange,
        modifier = Modifier.fillMaxWidth(),
        label = settingsDeviceNameLabel,
        singleLine = true
    )
    // Not singleLine, so staff names can run over several lines.
    OutlinedTextField(
        value = uiState.defaultStaffNames,
        onValueChange = viewModel::onDefaultStaffNamesChange,
        modifier = Modifier.fillMaxWidth(),
        label = settingsDefaultStaffNamesLabel
    )
}

@Composable
internal fun NetworkMethodSectionContent(viewModel: SettingsViewModel, uiState: SettingsUiState) {
    SettingTitle("Network exports go to", null)
    // A tap on the row or on its radio button stores that backend.
    RadioRow("Network Folder (SMB)", uiState.networkExportBackend == NetworkExportBackend.SMB) {
        viewModel.onNetworkExportBackendChange(NetworkExportBackend.SMB)
    }
    RadioRow("Stock Tools API", uiState.networkExportBackend == NetworkExportBackend.STOCK_TOOLS) {
        viewModel.onNetworkExportBackendChange(NetworkExportBackend.STOCK_TOOLS)
    }
}

@Composable
internal fun SmbSectionContent(uiState: SettingsUiState, viewModel: SettingsViewModel) {
    // Builds the SMB section object with an updated State of uiState and invokes it at once.
    SmbConnectionSection(rememberUpdatedState(uiState), viewModel)()
}

/**
 * Like the SMB section, the fields are local until Save or Test. The API key is never shown
 * back, so a blank key field keeps the stored key.
 */
@Composable
internal fun StockToolsSectionContent(uiState: SettingsUiState, viewModel: SettingsViewModel) {
    val state = rememberUpdatedState(uiState)
    // Seeded once from the stored base URL; remember keeps the typed text across recompositions.
    val stockToolsBaseUrl = remember { mutableStateOf(uiState.stockToolsBaseUrl) }
    // Starts blank each time the section enters composition, since the stored key is never put
    // back into the field.
    val stockToolsApiKey = remember { mutableStateOf("") }
    val apiKeyVisible = remember { mutableStateOf(false) }
    // Restarts whenever the stored base URL changes, passing the latest state and the local field
    // to stockToolsBaseUrlSync.
    LaunchedEffect(uiState.stockToolsBaseUrl) { stockToolsBaseUrlSync(state, stockToolsBaseUrl) }

    OutlinedTextField(
        value = stockToolsBaseUrl.value,
        onValueChange = { stockToolsBaseUrl.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Base URL") },
        placeholder = settingsStockToolsUrlPlaceholder,
        singleLine = true
    )
    // Masked with dots unless the visibility toggle is on.
    OutlinedTextField(
        value = stockToolsApiKey.value,
        onValueChange = { stockToolsApiKey.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("API Key") },
        placeholder = settingsStockToolsApiKeyPlaceholder,
        trailingIcon = {
            IconButton(onClick = { apiKeyVisible.value = !apiKeyVisible.value }) { ApiKeyVisibilityIcon(apiKeyVisible) }
        },
        visualTransformation = if (apiKeyVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        supportingText = { Text("Leave blank to keep the saved key") }
    )
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Save passes both raw field values, a blank key included.
        Button(
            onClick = { viewModel.onStockToolsConfigChange(stockToolsBaseUrl.value, stockToolsApiKey.value) },
            modifier = Modifier.weight(1f),
            content = settingsStockToolsSaveLabel
        )
        // Test calls onStockToolsConfigChange with the typed values before
        // testStockToolsConnection, so the test uses what is on screen.
        Button(
            onClick = {
                viewModel.onStockToolsConfigChange(stockToolsBaseUrl.value, stockToolsApiKey.value)
                viewModel.testStockToolsConnection()
            },
            modifier = Modifier.weight(1f),
            enabled = !uiState.isTestingStockToolsConnection
        ) {
            // While a test runs, the button is disabled and shows a small spinner, so this button
            // cannot start overlapping tests.
            if (uiState.isTestingStockToolsConnection) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text("Test Connection")
            }
        }
    }
    // The result is colored primary when it contains "successful" in any case, as in "Connection
    // successful", and in the error color otherwise.
    uiState.stockToolsTestResult?.let { result ->
        Text(
            text = result,
            color = if (result.contains("successful", ignoreCase = true)) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * About section: the version lines, then the update indicator, message and action buttons, all
 * chosen by appUpdateCheckState.
 */
@Composable
internal fun AboutSectionContent(
    viewModel: SettingsViewModel,
    uiState: SettingsUiState,
    appVersion: String,
    androidVersion: String
) {
    Text("App version: $appVersion", style = MaterialTheme.typography.bodyMedium)
    Text(androidVersion, style = MaterialTheme.typography.bodyMedium)
    when (uiState.appUpdateCheckState) {
        AppUpdateCheckState.Checking -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
        // Downloading shows a determinate bar when a percentage is known, so 45 becomes 0.45, and
        // an indeterminate bar otherwise. States other than Checking and Downloading show no
        // indicator.
        AppUpdateCheckState.Downloading -> uiState.appUpdateDownloadProgress?.let { progress ->
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else -> Unit
    }
    // The message takes the error color only in the Error state.
    uiState.appUpdateMessage?.let {
        Text(
            text = it,
            color = if (uiState.appUpdateCheckState == AppUpdateCheckState.Error) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Update button is offered only while the state is Available.
        if (uiState.appUpdateCheckState == AppUpdateCheckState.Available) {
            Button(onClick = DownloadUpdateRef(viewModel), content = settingsUpdateLabel)
        }
        if (uiState.appUpdateCheckState == AppUpdateCheckState.Error) {
            OutlinedButton(onClick = { viewModel.checkForAppUpdate(force = true) }, content = settingsRetryLabel)
            // A failed download keeps the offered version, so it can be fetched again directly.
            if (uiState.availableAppUpdate != null) {
                Button(onClick = RetryDownloadUpdateRef(viewModel), content = settingsRetryUpdateLabel)
            }
        }
    }
}

/**
 * A title with an optional description; a null description leaves the title on its own.
 */
@Composable
private fun SettingTitle(title: String, description: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        description?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun SwitchRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The title column takes the free width through its weight, which keeps the switch at the end
    // of the row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) { SettingTitle(title, description) }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun RadioRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // Both the whole row and the radio button call onClick; selectable also gives the row its
    // selected state for accessibility.
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
    }
}
