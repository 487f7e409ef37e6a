/*
 * Holds the settings screen's fixed texts and back icon as top-level composable lambdas, so each
 * lambda is created once and the same instance is passed wherever it is used. Lambdas with a
 * RowScope receiver match Material3 button content slots, which run their content inside a Row.
 * The plain lambdas suit slots that take no receiver, such as titles, icons, labels and
 * placeholders.
 */
package net.braletec.app.stocktake.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SettingsTitle: @Composable () -> Unit = {
  Text(text = "Settings")
}

/**
 * The content description "Back" is what accessibility services read for this icon, which has no
 * visible text.
 */
internal val settingsBackIcon: @Composable () -> Unit = {
  Icon(
    imageVector = Icons.Default.ArrowBack,
    contentDescription = "Back"
  )
}

/**
 * The RowScope receiver means this can only be invoked where a RowScope is in scope, such as a
 * button's content.
 */
internal val settingsClearLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Clear")
}

internal val settingsSelectFolderLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Select Folder")
}

internal val settingsDefaultStaffNamesLabel: @Composable () -> Unit = {
  Text("Default Staff Names")
}

/**
 * The sample address is only display text inside the label and is not checked or parsed here.
 */
internal val settingsSmbServerLabel: @Composable () -> Unit = {
  Text("IP or Hostname (e.g., 192.168.1.100)")
}

internal val settingsSmbShareLabel: @Composable () -> Unit = {
  Text("Share Name (e.g., Stocktake)")
}

internal val settingsSmbUsernameLabel: @Composable () -> Unit = {
  Text("Windows Username")
}

internal val settingsSmbPasswordLabel: @Composable () -> Unit = {
  Text("Windows Password")
}

internal val settingsSmbWorkgroupLabel: @Composable () -> Unit = {
  Text("Workgroup (optional)")
}

/**
 * This text is the suggested default workgroup; settingsSmbWorkgroupLabel supplies the field's
 * label separately.
 */
internal val settingsSmbWorkgroupPlaceholder: @Composable () -> Unit = {
  Text("WORKGROUP")
}

/**
 * Used as button content, so it takes RowScope like the other button labels.
 */
internal val settingsSaveLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Save")
}

internal val settingsStockToolsUrlPlaceholder: @Composable () -> Unit = {
  Text("e.g. http://192.168.1.50:5100")
}

internal val settingsStockToolsApiKeyPlaceholder: @Composable () -> Unit = {
  Text("Shared secret from Stock Tools admin")
}

/**
 * This duplicates settingsSaveLabel but is a separate instance, so each can be used on its own.
 */
internal val settingsStockToolsSaveLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Save")
}

internal val settingsDeviceNameLabel: @Composable () -> Unit = {
  Text(text = "Device Name")
}

internal val settingsUpdateLabel: @Composable RowScope.() -> Unit = {
  Text("Update")
}

/**
 * Kept separate from the update labels, so its text can change without affecting them.
 */
internal val settingsRetryLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Retry")
}

/**
 * Shows the same "Update" text as settingsUpdateLabel but is its own instance, so either can
 * change alone.
 */
internal val settingsRetryUpdateLabel: @Composable RowScope.() -> Unit = {
  Text("Update")
}
