package net.braletec.app.stocktake

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.screens.settings.NetworkExportBackend
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StockToolsServer

/** New stocktake screen, reached from MainActivity's new button and type dialog. */
@RunWith(RobolectricTestRunner::class)
class NewStocktakeTest {
    /**
     * Launches nothing itself; each test starts MainActivity through start() and closes it with
     * use.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * A getter, so each use reads the current application's database.
     */
    private val dao get() = StockTakeApplication.instance.database.stocktakeDao()
    /**
     * Button labels of the type dialog, looked up by openNew; getValue fails on any type missing
     * from this map.
     */
    private val labels = mapOf(
        TallyType.COUNT to "Count Tally", TallyType.LENGTH to "Length Tally", TallyType.PACK to "Pack Tally",
        TallyType.SCAN to "Scan Tally", TallyType.FULL to "Full Stocktake"
    )

    /** Room work resumes on the main looper, which runs only while the test idles it. */
    private fun stocktakes(): List<Stocktake> { compose.waitForIdle(); return runBlocking { dao.getAllStocktakes().first() } }
    /**
     * Matches exact text by default; substring matches part of a longer label or message.
     */
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails the test after 10 seconds without the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Built on first use, after the test's application exists, giving one model per test instance.
     */
    private val settings by lazy { SettingsViewModel(StockTakeApplication.instance) }
    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Main screen's new button, then the type's button in the dialog. */
    private fun openNew(type: TallyType) {
        compose.onNodeWithContentDescription("New Stocktake").performClick()
        compose.onNodeWithText(labels.getValue(type)).performClick()
        // Lets the form compose before the first field is typed into.
        compose.waitForIdle()
    }

    /**
     * Appends to the one field whose label is this text; finding none or more than one fails.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
    /**
     * Scrolls first, since the option may lie below the visible form; uses substring because the
     * label holds more text.
     */
    private fun normalSaveMode() = compose.onNodeWithText("Normal Save Mode", substring = true).performScrollTo().performClick()
    private fun startStocktake() = compose.onNodeWithContentDescription("Start Stocktake").performClick()

    @Test
    fun createsEachTypeWithTheDaysTallyNumberAndOpensItsScreen() {
        // Rows are not cleared between rounds. After the round at index i, the database holds i +
        // 1 stocktakes and the day's tally number is i + 1: 1 for the first type, 5 for the fifth.
        TallyType.entries.forEachIndexed { index, tallyType ->
            start().use {
                openNew(tallyType)
                val name = "Take ${tallyType.name}"
                type("Name", name); type("Location", "Aisle 3"); type("Staff Names", "Ann")
                // Only the Count and Length forms show a PLU field; the other types store null.
                val hasPlu = tallyType == TallyType.COUNT || tallyType == TallyType.LENGTH
                if (hasPlu) type("PLU", "1234")
                type("Comment (optional)", "note")
                // Without this, Full would keep the preselected network save mode, which fails
                // when no share is configured.
                if (tallyType == TallyType.FULL) normalSaveMode()
                startStocktake()
                compose.waitUntil("row of $tallyType", 10_000) { stocktakes().size == index + 1 }
                val row = stocktakes().single { it.name == name }
                // Every type, including Full in normal save mode, is stored with MANUAL export.
                assertEquals(listOf(tallyType, "Aisle 3", "Ann", "note", if (hasPlu) "1234" else null, index + 1, ExportMode.MANUAL),
                    listOf(row.tallyType, row.location, row.staffNames, row.comment, row.plu, row.tallyCount, row.exportMode))
                // Continue leaves the form for the new stocktake's own screen, which shows its name.
                compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Start Stocktake").fetchSemanticsNodes().isEmpty() }
                waitForText(name)
            }
        }
    }

    @Test
    fun refusesAMissingName() {
        start().use {
            openNew(TallyType.COUNT)
            type("Location", "Aisle 3")
            // The button stays disabled both with no name and with a name of blanks, and nothing
            // is stored.
            compose.onNodeWithContentDescription("Start Stocktake").assertIsNotEnabled()
            type("Name", "   ")
            compose.onNodeWithContentDescription("Start Stocktake").assertIsNotEnabled()
            assertTrue(stocktakes().isEmpty())
        }
    }

    @Test
    fun createsAChildOfAFullStocktake() {
        start().use {
            openNew(TallyType.FULL)
            type("Name", "Store"); type("Staff Names", "Bo")
            normalSaveMode()
            startStocktake()
            // The Add button shows on the new Full stocktake's own screen.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Add").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Add").performClick()
            // Add opens the type dialog again, and the child is made a Count tally.
            compose.onNodeWithText("Count Tally").performClick()
            waitForText("Bo") // the parent's staff names are offered
            type("Name", "Shelf")
            startStocktake()
            compose.waitUntil(10_000) { stocktakes().any { it.name == "Shelf" } }
            val parentId = stocktakes().single { it.name == "Store" }.id
            // The child points at the parent and keeps the parent's staff names without them being
            // typed.
            assertEquals(listOf(parentId, "Bo"), stocktakes().single { it.name == "Shelf" }.let { listOf(it.parentStocktakeId, it.staffNames) })
        }
    }

    @Test
    fun fullInNetworkModeMakesItsFolderOnTheShare() {
        // With createDeviceFolder set, the stored subfolder is the stocktake name followed by the
        // device name.
        settings.onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "", createDeviceFolder = true)
        settings.onDeviceNameChange("Tab 1")
        val name = "Store ${System.nanoTime()}"
        start().use {
            openNew(TallyType.FULL)
            type("Name", name) // network save mode is preselected once the share is configured
            startStocktake()
            // A longer wait, since creation makes the folder on the share first.
            compose.waitUntil(15_000) { stocktakes().isNotEmpty() }
            val row = stocktakes().single()
            assertEquals(ExportMode.SMB_DEFAULT to "$name/Tab 1", row.exportMode to row.exportSubfolder)
            // The folder exists on the local disk that the share serves.
            assertTrue(File("/tmp/stocktake-share/$name/Tab 1").isDirectory)
            waitForText(name)
        }
    }

    @Test
    fun fullInStockToolsModePicksAnOpenSessionAfterAFailedLoadAndAReload() {
        val server = StockToolsServer("key-1").start()
        try {
            settings.onNetworkExportBackendChange(NetworkExportBackend.STOCK_TOOLS)
            // A wrong key makes the first load of open sessions fail.
            settings.onStockToolsConfigChange(server.baseUrl, "wrong")
            start().use {
                openNew(TallyType.FULL)
                compose.waitUntil(10_000) { shown("Could not load stocktakes", substring = true) }
                // The key is corrected and a session added while the form is open; Reload then
                // fetches the list again.
                settings.onStockToolsConfigChange(server.baseUrl, "key-1")
                val sessionId = server.addSession("Yard count", "Yard")
                compose.onNodeWithText("Reload").performClick()
                // Waits until neither the error text nor the loading text is shown.
                compose.waitUntil(10_000) { !shown("Could not load stocktakes", substring = true) && !shown("Loading open stocktakes", substring = true) }
                // Opens the session picker, then picks the session by name.
                compose.onNodeWithText("Stocktake").performClick()
                compose.onNodeWithText("Yard count").performClick()
                startStocktake()
                compose.waitUntil(10_000) { stocktakes().isNotEmpty() }
                val row = stocktakes().single()
                // Name and location come from the chosen session, which is stored with its id.
                assertEquals(listOf("Yard count", "Yard", ExportMode.STOCK_TOOLS, sessionId),
                    listOf(row.name, row.location, row.exportMode, row.serverSessionId))
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun showsAndCopiesTheCreationError() {
        start().use {
            openNew(TallyType.FULL)
            type("Name", "Store")
            startStocktake() // network save mode is preselected, and no share is configured
            val message = "Network export is not configured. Open Settings and complete the SMB configuration, " +
                "or choose Normal Save Mode."
            waitForText(message)
            compose.onNodeWithContentDescription("Copy error text").performClick()
            waitForText("Text copied to clipboard")
            val clipboard = StockTakeApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clipboard holds exactly the message shown.
            assertEquals(message, clipboard.primaryClip!!.getItemAt(0).text.toString())
            // A failed creation leaves no row.
            assertTrue(stocktakes().isEmpty())
        }
    }
}
