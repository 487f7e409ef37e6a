/*
 * Renders the SMB connection part of the settings screen and passes edits back to the settings
 * view model. Each text field edits a local copy seeded from the shared SettingsUiState, and keyed
 * effects overwrite that copy whenever the matching ui state value changes. Text edits stay local
 * until Save or Test Connection sends them all in one onSmbConfigChange call, while the
 * device-folder checkbox also sends its change at once. Below the buttons, the last test result
 * and the saved server and share, both read straight from uiState, are shown when present.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * SMB connection settings section
 */
internal class SmbConnectionSection(
    private val uiState: State<SettingsUiState>,
    private val viewModel: SettingsViewModel
) {
    /**
     * Emits its columns, rows and dividers straight into the caller's layout with no outer
     * container, so how these blocks stack depends on the scope this is invoked from.
     */
    @Composable
    operator fun invoke() {
        // Local copies seeded once by remember from uiState; typing changes only these until a
        // button below sends them to the view model.
        var smbServer by remember { mutableStateOf(uiState.value.smbServer) }
        var smbShare by remember { mutableStateOf(uiState.value.smbShare) }
        var smbUsername by remember { mutableStateOf(uiState.value.smbUsername) }
        // The password is never read from uiState: it starts empty whenever this section enters
        // composition and no effect below resyncs it, so Save or Test sends an empty string unless
        // it is typed again.
        var smbPassword by remember { mutableStateOf("") }
        var smbWorkgroup by remember { mutableStateOf(uiState.value.smbWorkgroup) }
        // Kept as a State holder rather than a delegated var so the same holder can be passed to
        // PasswordVisibilityToggle; the password field reads showPassword.value to choose its
        // visual transformation.
        val showPassword = remember { mutableStateOf(false) }

        // Each effect is keyed on one ui state value and reruns only when that value changes,
        // copying it into the matching local field; a new value from the view model therefore
        // replaces unsaved typing in that field only. On first composition it assigns the value
        // the field was already seeded with.
        LaunchedEffect(uiState.value.smbServer) {
            smbServer = uiState.value.smbServer
        }
        LaunchedEffect(uiState.value.smbShare) {
            smbShare = uiState.value.smbShare
        }
        LaunchedEffect(uiState.value.smbUsername) {
            smbUsername = uiState.value.smbUsername
        }
        LaunchedEffect(uiState.value.smbWorkgroup) {
            smbWorkgroup = uiState.value.smbWorkgroup
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Server Address",
                style = MaterialTheme.typography.titleMedium
            )

            // Each keystroke only updates smbServer; nothing reaches the view model until Save or
            // Test Connection is pressed.
            OutlinedTextField(
                value = smbServer,
                onValueChange = { smbServer = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsSmbServerLabel() },
                singleLine = true
            )

            Text(
                text = "Windows PC IP address or hostname",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Share Name",
                style = MaterialTheme.typography.titleMedium
            )

            OutlinedTextField(
                value = smbShare,
                onValueChange = { smbShare = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsSmbShareLabel() },
                singleLine = true
            )

            Text(
                text = "SMB share name on the Windows PC",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Username",
                style = MaterialTheme.typography.titleMedium
            )

            OutlinedTextField(
                value = smbUsername,
                onValueChange = { smbUsername = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsSmbUsernameLabel() },
                singleLine = true
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Password",
                style = MaterialTheme.typography.titleMedium
            )

            // When showPassword.value is false, PasswordVisualTransformation masks the characters
            // on screen only; the smbPassword string that gets sent is the same either way.
            OutlinedTextField(
                value = smbPassword,
                onValueChange = { smbPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsSmbPasswordLabel() },
                trailingIcon = { PasswordVisibilityToggle(showPassword) },
                visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true
            )

            Text(
                text = "Password is encrypted and stored securely",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Workgroup",
                style = MaterialTheme.typography.titleMedium
            )

            // The placeholder is only a hint; an empty smbWorkgroup is still sent as an empty
            // string by Save and Test.
            OutlinedTextField(
                value = smbWorkgroup,
                onValueChange = { smbWorkgroup = it },
                modifier = Modifier.fillMaxWidth(),
                label = { settingsSmbWorkgroupLabel() },
                placeholder = { settingsSmbWorkgroupPlaceholder() },
                singleLine = true
            )

            Text(
                text = "Defaults to WORKGROUP if not specified",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // Device folder option
        var createDeviceFolder by remember { mutableStateOf(uiState.value.smbCreateDeviceFolder) }
        // Same keyed sync as the text fields: createDeviceFolder follows
        // uiState.value.smbCreateDeviceFolder whenever that value changes.
        LaunchedEffect(uiState.value.smbCreateDeviceFolder) {
            createDeviceFolder = uiState.value.smbCreateDeviceFolder
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the text fields, a tick writes to the view model immediately as well as to
            // the local copy, and the same value is sent again as the last argument of Save and
            // Test.
            Checkbox(
                checked = createDeviceFolder,
                onCheckedChange = {
                    createDeviceFolder = it
                    viewModel.onSmbCreateDeviceFolderChange(it)
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Create device folder for stocktakes",
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = "Creates a subfolder using the device name inside each stocktake folder (e.g., Timber26/Fred/)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

        // Both buttons use weight(1f), so they split the row width equally with 8.dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Sends the five text values and the checkbox state together in one call, in this
            // fixed argument order, so the view model receives the whole form at once rather than
            // field by field.
            Button(
                onClick = {
                    viewModel.onSmbConfigChange(
                        smbServer,
                        smbShare,
                        smbUsername,
                        smbPassword,
                        smbWorkgroup,
                        createDeviceFolder
                    )
                },
                modifier = Modifier.weight(1f),
                content = { settingsSaveLabel() }
            )

            // Runs the same onSmbConfigChange as Save before testSmbConnection, so the view model
            // has been given the on-screen values when the test is requested, even if Save was
            // never pressed.
            Button(
                onClick = {
                    viewModel.onSmbConfigChange(
                        smbServer,
                        smbShare,
                        smbUsername,
                        smbPassword,
                        smbWorkgroup,
                        createDeviceFolder
                    )
                    viewModel.testSmbConnection()
                },
                modifier = Modifier.weight(1f),
                enabled = !uiState.value.isTestingSmbConnection,
                content = { TestConnectionContent(uiState) }
            )
        }

        // Nothing is drawn here, divider included, while smbTestResult is null.
        uiState.value.smbTestResult?.let { result ->
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // Colour is chosen from the message text alone: a result containing "successful" in
            // any letter case, such as "Connection successful", uses primary, and a message
            // without it, such as "Connection failed", uses error.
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

        // Reads the saved ui state rather than the local fields, so unsaved typing does not change
        // this line; both server and share must be non-blank for it to appear.
        if (uiState.value.smbServer.isNotBlank() && uiState.value.smbShare.isNotBlank()) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            // In this Kotlin string "\\\\" yields two backslashes and "\\" one, so server PC01 and
            // share Stock display as \\PC01\Stock.
            Text(
                text = "Configured: \\\\${uiState.value.smbServer}\\${uiState.value.smbShare}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
