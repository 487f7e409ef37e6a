/*
 * Shows the settings screen as a scrolling column of cards, each a collapsible section. Which card
 * is open comes from the single expandedSection key in the view model's state, so opening one
 * section closes whichever was open. SettingsScreen collects that state and builds version strings
 * from the package manager and Build. It also runs two effects keyed on state fields: one asks for
 * an app update check when About opens, the other launches the unknown-sources settings screen
 * when the view model flags that install permission is needed. ExpandableSettingsSection draws
 * each card's clickable header and composes its body only while expanded.
 */
package net.braletec.app.stocktake.ui.screens.settings

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Every section toggle sends onSectionExpandedChange either its own key or null. Clicking the open
 * section's header passes null and collapses it, and clicking any other header passes that
 * section's key. For example, with "smb" open, clicking About sends "about" and the SMB card
 * closes. The string keys here must match the ones the view model stores and the "about" check in
 * the effect below.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    // Each new uiState emission recomposes the screen, and the effects below restart when the
    // state field they are keyed on changes value.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // This runs during composition and is not remembered, so the package lookup repeats on each
    // recomposition of this function.
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // Yields text such as "1.4 (27)" for versionName 1.4 and version code 27.
    val appVersion = run {
        val versionName = packageInfo.versionName
        val versionCode = packageInfo.longVersionCode
        "$versionName ($versionCode)"
    }

    // Yields text such as "Android 14 (API 34)" for the running device.
    val androidVersion = run {
        val version = Build.VERSION.RELEASE
        val sdk = Build.VERSION.SDK_INT
        "Android $version (API $sdk)"
    }

    // Refresh state after returning from the "install unknown apps" settings screen.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { viewModel.onInstallPermissionResult() }

    // Check for an app update whenever the About section is opened.
    LaunchedEffect(uiState.expandedSection) {
        // The effect restarts on every change of expandedSection, but only a change to "about"
        // triggers a check. Collapsing About or opening another section does nothing, and closing
        // and reopening About checks again.
        if (uiState.expandedSection == "about") {
            viewModel.checkForAppUpdate()
        }
    }

    // The effect reruns only when needsInstallPermission changes value. A later request can
    // therefore reopen the settings screen only if the flag has gone back to false in between,
    // which is why consumeNeedsInstallPermission is called before the launch.
    LaunchedEffect(uiState.needsInstallPermission) {
        if (uiState.needsInstallPermission) {
            viewModel.consumeNeedsInstallPermission()
            // When the user comes back from the launched settings screen, the launcher's callback
            // calls onInstallPermissionResult whatever result code is returned. The view model can
            // then recheck the permission.
            installPermissionLauncher.launch(viewModel.createUnknownSourcesSettingsIntent())
        }
    }

    // The Scaffold padding is applied before verticalScroll so content starts below the top bar.
    // The second padding sits inside the scroll, so its 16dp margins move with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SettingsTitle() },
                navigationIcon = { SettingsBackButtonContent(onNavigateBack) }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Display & Interface Section
            ExpandableSettingsSection(
                title = "Display & Interface",
                isExpanded = uiState.expandedSection == "display",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "display") null else "display"
                    )
                },
                content = {
                    DisplaySectionContent(uiState, viewModel)
                }
            )

            // Export Settings Section
            ExpandableSettingsSection(
                title = "Export Settings",
                isExpanded = uiState.expandedSection == "export",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "export") null else "export"
                    )
                },
                content = {
                    ExportSectionContent(uiState, viewModel, context)
                }
            )

            // Default Values Section
            ExpandableSettingsSection(
                title = "Default Values",
                isExpanded = uiState.expandedSection == "defaults",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "defaults") null else "defaults"
                    )
                },
                content = {
                    DefaultsSectionContent(viewModel, uiState)
                }
            )

            // Network Method Section
            ExpandableSettingsSection(
                title = "Network Export Method",
                isExpanded = uiState.expandedSection == "network_method",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "network_method") null else "network_method"
                    )
                },
                content = {
                    NetworkMethodSectionContent(viewModel, uiState)
                }
            )

            // SMB Connection Section
            ExpandableSettingsSection(
                title = "Network Folder (SMB)",
                isExpanded = uiState.expandedSection == "smb",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "smb") null else "smb"
                    )
                },
                content = {
                    SmbSectionContent(uiState, viewModel)
                }
            )

            // Stock Tools Section
            ExpandableSettingsSection(
                title = "Stock Tools API",
                isExpanded = uiState.expandedSection == "stocktools",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "stocktools") null else "stocktools"
                    )
                },
                content = {
                    StockToolsSectionContent(uiState, viewModel)
                }
            )

            // About Section
            ExpandableSettingsSection(
                title = "About",
                isExpanded = uiState.expandedSection == "about",
                onToggleExpanded = {
                    viewModel.onSectionExpandedChange(
                        if (uiState.expandedSection == "about") null else "about"
                    )
                },
                content = {
                    AboutSectionContent(viewModel, uiState, appVersion, androidVersion)
                }
            )
        }
    }
}

/**
 * This section is stateless: the caller owns isExpanded and decides in onToggleExpanded what a
 * click changes.
 */
@Composable
private fun ExpandableSettingsSection(
    title: String,
    isExpanded: Boolean,
    onToggleExpanded: () -> Unit,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        // In the header, padding comes before clickable in the modifier chain, so the 16dp band
        // around the title and icon does not respond to taps; only the inner area does.
        Column {
            // Section Header (Clickable)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clickable(onClick = onToggleExpanded),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge
                )
                // The arrow and its content description flip together with isExpanded, giving
                // screen readers the action a tap will perform.
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (isExpanded) "Collapse" else "Expand"
                )
            }

            // Expandable Content
            if (isExpanded) {
                // The divider and body are composed only while expanded. A collapsed section's
                // content composable does not run at all, and any state it remembered is discarded
                // when the section closes.
                HorizontalDivider()
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The spacedBy(16dp) arrangement puts even gaps between whatever items the
                    // section content emits.
                    content()
                }
            }
        }
    }
}
