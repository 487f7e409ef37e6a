/*
 * Robolectric and Compose UI tests that open sections of MainActivity's settings and change values
 * through the UI. Results are checked with saved(), a fresh SettingsViewModel that reads back what
 * was stored, or through their effects elsewhere. Those effects show up on other screens, in
 * started pickers and installer intents, on an SMB share, on a stub Stock Tools server and on a
 * local HTTP server serving update files. openSettings() keeps the launched scenario so the @After
 * hook can close it. All waits poll through until(), which advances one frame and idles before
 * each check, up to 20 s.
 */
package net.braletec.app.stocktake

import org.junit.After
import org.robolectric.annotation.Config
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Typography
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TabletMode
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.update.AppUpdateClient
import net.braletec.app.stocktake.ui.screens.settings.ExportLocationMode
import net.braletec.app.stocktake.ui.screens.settings.NetworkExportBackend
import net.braletec.app.stocktake.ui.screens.settings.ScanControlMode
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StockToolsServer

/** Settings, opened from MainActivity's main screen by its settings button. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp") // the sections fit whole: scrolling to a field on a short screen here never ends
class SettingsTest {
    /**
     * Main-clock-driven rule; until() advances its clock by hand.
     */
    @get:Rule
    // Effects resume on the test's main thread (as on a device), not on the Room thread that woke them.
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app get() = StockTakeApplication.instance
    private lateinit var activity: MainActivity

    /**
     * True when any node's text contains the given text.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    /**
     * Waits until a node with the description exists, then clicks the first of any that share it.
     */
    private fun tap(description: String) = until { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        .also { compose.onAllNodesWithContentDescription(description).onFirst().performClick() }
    /**
     * Waits by substring but clicks by exact text, and onNodeWithText fails if several nodes
     * match.
     */
    private fun pick(text: String) = waitFor(text).also { compose.onNodeWithText(text).performClick() }
    private fun click(text: String) = pick(text)
    // Text goes in without the focus: Compose does not idle here while a focused field's cursor blinks.
    private fun type(label: String, text: String) = waitFor(label).also {
        // Replaces the field's text through the SetText semantics action.
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }
    /** What a new settings model reads back from storage. */
    private fun saved() = SettingsViewModel(app)

    /** Starts MainActivity, taps its settings button and opens [section]. */
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun openSettings(section: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }.also {
            scenario = it
            tap("Settings")
            click(section)
        }

    @After
    fun close() { runCatching { scenario?.close() } } // a live activity keeps Compose from idling at the end

    @Test
    fun displayChoicesPersistAndTheTallyScreenScalesItsType() {
        // A Count stocktake so the main list has "Bay 1" to open after settings.
        runBlocking {
            app.database.stocktakeDao().insertStocktake(Stocktake(name = "Bay 1", startDateTime = LocalDateTime.now(),
                isQuickStocktake = true, tallyType = TallyType.COUNT))
        }
        openSettings("Display & Interface")
        waitFor("this device: phone") // AUTO follows the device; Robolectric's screen is a phone's
        // Opens the tablet mode chooser showing AUTO and picks ON.
        click("AUTO"); pick("ON")
        // Flips the first two switches, scrolling each into view first; afterwards button sounds
        // read true and rotation lock false.
        compose.onAllNodes(isToggleable()).apply { get(0).performScrollTo().performClick(); get(1).performScrollTo().performClick() }
        click("TOGGLE"); pick("HOLD")
        compose.waitForIdle()
        // Rotation lock off leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        with(saved().uiState.value) {
            assertEquals(listOf(TabletMode.ON, true, false, ScanControlMode.HOLD),
                listOf(tabletMode, buttonSoundsEnabled, lockScreenRotation, scanControlMode))
        }
        tap("Back")
        waitFor("Bay 1")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        pick("Bay 1")
        waitFor("Count: ")
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the text's laid-out style.
        compose.onNodeWithText("Count: ", substring = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // With tablet mode ON the count text is 1.5 times Material's displayMedium size.
        assertEquals(Typography().displayMedium.fontSize * 1.5f, layouts.single().layoutInput.style.fontSize)
    }

    @Test
    fun exportStylesAndLocationPersist() {
        openSettings("Export Settings")
        // The chooser showing LIST is set to PER STOCK, which is stored as the pack export style.
        click("LIST"); pick("PER STOCK")
        // The TALLY CHART chooser is set to LIST; onLast because more than one node then reads
        // LIST.
        click("TALLY CHART"); compose.onAllNodesWithText("LIST").onLast().performClick()
        click("Use custom folder (not set)"); click("Select Folder")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // A document tree Uri; the setting label shows its decoded part, "primary:Exports".
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AExports")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
        // The chosen folder also switches the location mode to the custom folder.
        waitFor("Use custom folder (primary:Exports)")
        with(saved().uiState.value) {
            assertEquals(listOf(LengthExportStyle.LIST, PackExportStyle.PER_STOCK, ExportLocationMode.USE_CUSTOM_FOLDER, folder.toString()),
                listOf(lengthExportStyle, packExportStyle, exportLocationMode, defaultExportLocationUri))
        }
    }

    @Test
    fun defaultsPersistAndFillANewStocktake() {
        openSettings("Default Values")
        // Each field is stored as it is typed, with no Save step, as saved() shows right after.
        type("Device Name", "Tab 7"); type("Default Staff Names", "Ann, Bob")
        with(saved()) { assertEquals("Tab 7" to "Ann, Bob", getDeviceName() to getDefaultStaffNames()) }
        tap("Back")
        tap("New Stocktake"); pick("Full Stocktake")
        // A new Full stocktake comes prefilled with the default staff names.
        waitFor("Ann, Bob")
    }

    @Test
    fun networkBackendDecidesANewFullStocktakesNetworkMode() {
        // One pass per backend; use() closes each pass's activity before the next.
        listOf(NetworkExportBackend.STOCK_TOOLS to "Stock Tools API", NetworkExportBackend.SMB to "Network Folder (SMB)").forEach { (backend, choice) ->
            openSettings("Network Export Method").use {
                // Matches only the selectable option, not the section title with the same text.
                until { compose.onAllNodes(hasText(choice) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
                compose.onNode(hasText(choice) and isSelectable()).performScrollTo().performClick()
                assertEquals(backend, saved().getNetworkExportBackend())
                tap("Back")
                tap("New Stocktake"); pick("Full Stocktake")
                // Only the chosen backend's network mode is offered on a new Full stocktake, e.g.
                // SMB gives "Network Save Mode" and no "Stock Tools Upload".
                val (mode, other) = if (backend == NetworkExportBackend.SMB) "Network Save Mode" to "Stock Tools Upload" else "Stock Tools Upload" to "Network Save Mode"
                waitFor(mode)
                assertFalse(has(other))
            }
        }
    }

    @Test
    fun smbSettingsSaveAndTestTheConnectionToTheShare() {
        openSettings("Network Folder (SMB)")
        type("IP or Hostname (e.g., 192.168.1.100)", "127.0.0.1"); type("Share Name (e.g., Stocktake)", "stocktake")
        type("Windows Username", "stocktake"); type("Windows Password", "wrong")
        click("Save")
        waitFor("Configured: \\\\127.0.0.1\\stocktake")
        click("Test Connection")
        // Settings saved with the wrong password still save; only the test fails.
        waitFor("Connection failed: ")
        type("Windows Password", "stocktake-pw"); click("Test Connection")
        waitFor("Connection successful!")
        // The workgroup was left untyped and is stored as "WORKGROUP".
        assertEquals(listOf("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "WORKGROUP"),
            saved().getSmbConfig()!!.run { listOf(server, share, username, password, workgroup) })
    }

    @Test
    fun stockToolsSettingsSaveAndTestTheConnectionToTheServer() {
        val server = StockToolsServer("key-1").start()
        try {
            server.addSession("Yard count", "Yard")
            openSettings("Stock Tools API")
            // The base URL is typed without a trailing slash and stored as typed.
            type("Base URL", server.baseUrl); type("API Key", "wrong")
            click("Save")
            click("Test Connection")
            waitFor("Connection failed: ")
            type("API Key", "key-1"); click("Test Connection")
            // The count comes from the one session added to the stub server.
            waitFor("Connection successful (1 open session(s))")
            assertEquals(StockToolsConfig(server.baseUrl, "key-1"), saved().getStockToolsConfig())
        } finally {
            server.stop()
        }
    }

    @Test
    fun appUpdateChecksDownloadsWithProgressAndHandsTheFileToTheInstaller() {
        // stubs/update served as a static folder; the package stops halfway until the test has seen the progress.
        val halfway = CountDownLatch(1)
        // Port 0 lets the system pick a free loopback port, read back in url.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/update/") { exchange ->
            val file = File("stubs/update", exchange.requestURI.path.substringAfterLast('/'))
            if (!file.isFile) exchange.sendResponseHeaders(404, -1) else {
                val bytes = file.readBytes()
                // Only the package is split; other files are sent whole, e.g. a 1,000-byte package
                // sends 500 bytes, then waits.
                val half = if (file.extension == "apk") bytes.size / 2 else bytes.size
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                // Waits up to 20 s for the latch before sending the rest.
                exchange.responseBody.run { write(bytes, 0, half); flush(); halfway.await(20, TimeUnit.SECONDS); write(bytes, half, bytes.size - half) }
            }
            exchange.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/update/"
        // The installed package info, whose version code the test sets to steer the update check.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        try {
            // A missing manifest shows the HTTP status and offers Retry.
            AppUpdateClient.updateManifestUrl = url + "missing.json"
            openSettings("About")
            waitFor("HTTP 404")
            AppUpdateClient.updateManifestUrl = url + "version.json"
            // With version code 2 the served manifest counts as not newer; with 1 it offers an
            // update.
            installed.longVersionCode = 2
            click("Retry")
            waitFor("You're on the latest version")
            installed.longVersionCode = 1
            click("About"); click("About") // reopening About checks again
            waitFor("Version 1.1 is available")
            click("Update")
            // Update first asks for the right to install unknown apps.
            until { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val permission = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // The result arrives only after the shadow package manager allows installs.
            shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
            val apk = File("stubs/update/StockTake.apk")
            // The percent after half the package, by integer maths: e.g. 1,001 bytes gives 500 *
            // 100 / 1001 = 49.
            waitFor("Downloading update… ${apk.length() / 2 * 100 / apk.length()}%")
            halfway.countDown()
            waitFor("Install prompted")
            // Skips the started permission intent to reach the installer's view intent.
            val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
            assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), listOf(install.action, install.type))
            // The installer's Uri gives back the same bytes as the served package.
            assertEquals(apk.readText(), app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        } finally {
            // Releases the latch even on failure so the server's handler is not left waiting, then
            // stops the server at once.
            halfway.countDown()
            server.stop(0)
        }
    }
}
