/*
 * Drives the full stocktake screen end to end under Robolectric. Each test seeds the Room database
 * with a parent and typed children, launches MainActivity and walks the Compose UI by visible text
 * and content descriptions. The helpers share one pattern: inside waitUntil they advance the
 * paused main clock by a frame and idle Compose, because with a StandardTestDispatcher effects run
 * only when the test moves the clock. What the UI did is confirmed by reading the DAO flows
 * through runBlocking. Export tests first write SMB settings and create a per-run folder, or start
 * a StockToolsServer, before opening the screen; they then check the files or the uploaded
 * sessions.
 */
package net.braletec.app.stocktake

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsActions
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDateTime
import jxl.Workbook
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.SmbClientManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StockToolsServer

/** Full stocktake screen, opened from MainActivity's list, on children of each type; exports go to the samba share or the Stock Tools stand-in. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class FullStocktakeTest {
    /**
     * The rule launches no activity itself; it finds the Compose hierarchy only once open has
     * launched MainActivity through ActivityScenario and that activity sets its content.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher()) // effects resume on the main thread, as on a device
    /**
     * A getter, so each use reads the database of the application instance Robolectric created for
     * the current test.
     */
    private val db get() = StockTakeApplication.instance.database
    /**
     * A fixed base time; child() stamps children one minute apart after it, so their order by
     * start time is known.
     */
    private val start = LocalDateTime.of(2026, 3, 4, 9, 0)
    /**
     * nanoTime makes the subfolder distinct for each test instance, so files left by earlier runs
     * do not change the counts that files() returns.
     */
    private val folder = "FullTest ${System.nanoTime()}"
    /**
     * The local directory that files() and the workbook and JSON checks read to see what the SMB
     * exports wrote into the subfolder.
     */
    private val share = File("/tmp/stocktake-share/$folder")

    /**
     * Set by open; it stays null in tests that end before launching, which close() tolerates.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() = scenario?.close() ?: Unit // a live activity keeps Compose from idling at the end

    /**
     * Blocks the test thread on the first emission of the DAO flow, giving a snapshot of every
     * stocktake row, parent and children alike.
     */
    private fun stocktakes() = runBlocking { db.stocktakeDao().getAllStocktakes().first() }
    /**
     * The seeded "Old" child is in this set from the start, so after exporting only Nails the set
     * is {Old, Nails}.
     */
    private fun exported() = stocktakes().filter { it.exportedDateTime != null }.map { it.name }.toSet()
    /**
     * Each poll advances the paused main clock one frame and idles Compose before testing the
     * condition, since nothing recomposes unless the test moves the clock; waitUntil fails the
     * test after 10 seconds.
     */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // A frame first, so that gesture handlers of what just appeared are listening.
    private fun click(text: String) = waitFor(text).also { compose.onNodeWithText(text).performClick() }
    // Text goes in without the focus: Compose does not idle while a focused field sits in a scrolling dialog here.
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /**
     * Advances one frame before clicking, for the same reason as click; the content description
     * must match exactly one node.
     */
    private fun tap(description: String) = compose.mainClock.advanceTimeByFrame().also { compose.onNodeWithContentDescription(description).performClick() }
    /**
     * A long press enters selection mode with one item, as "1 selected" shows in the first test.
     */
    private fun longPress(text: String) = compose.onNodeWithText(text).performTouchInput { longClick() }
    /**
     * The names are sorted so that the destructuring in the workbook test gets a fixed order; a
     * missing folder gives an empty list rather than null.
     */
    private fun files() = share.list().orEmpty().sorted()

    /** Parent "Store" with a count, length, pack and scan child and one count child already exported ("Old"), opened from the main list. */
    private fun open(mode: ExportMode = ExportMode.SMB_DEFAULT, sessionId: Int? = null): Long {
        val parent = runBlocking {
            val dao = db.stocktakeDao(); val tallies = db.tallyDao()
            // Only the parent carries the export mode, subfolder and session id; the children are
            // given none of these.
            val parent = dao.insertStocktake(Stocktake(name = "Store", startDateTime = start, staffNames = "Bo", location = "Yard",
                isQuickStocktake = false, tallyType = TallyType.FULL, exportMode = mode, exportSubfolder = folder, serverSessionId = sessionId))
            // child() shares this counter, so Nails starts at +1 minute, Timber at +2, Packs at
            // +3, Scans at +4 and Old at +5.
            var minute = 0L
            suspend fun child(name: String, type: TallyType, plu: String?) = dao.insertStocktake(Stocktake(name = name,
                startDateTime = start.plusMinutes(++minute), staffNames = "Bo", isQuickStocktake = false, tallyType = type, plu = plu,
                parentStocktakeId = parent, exportedDateTime = start.takeIf { name == "Old" }))
            suspend fun tally(id: Long) = tallies.insertTally(Tally(stocktakeId = id, name = "T", location = null, staffNames = "Bo", startDateTime = start))
            tallies.insertCountTally(CountTally(tally(child("Nails", TallyType.COUNT, "42")), 12))
            // A length of 3.0 with a count of 2, which the screen totals as "Length (6.0m)".
            tallies.insertLengthTally(LengthTally(tally(child("Timber", TallyType.LENGTH, "42")), 3.0, 2))
            val packs = child("Packs", TallyType.PACK, null)
            listOf("Board" to "77", "Rail" to "").forEach { (product, plu) -> dao.insertPackTally(PackTally(stocktakeId = packs,
                packName = "P1", productName = product, plu = plu, comment = null, totalCount = 2.5, createdAt = start)) }
            tallies.insertScanTally(ScanTally(tally(child("Scans", TallyType.SCAN, null)), "77", 3))
            tallies.insertCountTally(CountTally(tally(child("Old", TallyType.COUNT, "42")), 1))
            parent
        }
        // The activity is launched only after the rows are stored, so the first list already shows
        // them.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Store")
        click("Store")
        // 4 of 5: five children exist, and the default filter hides the exported Old.
        waitFor("Tallies (4 of 5)")
        return parent
    }

    /**
     * Builds a SettingsViewModel on the app context and applies the given changes, then drains the
     * main looper so that work posted there has run before the test goes on.
     */
    private fun settings(set: SettingsViewModel.() -> Unit) = SettingsViewModel(ApplicationProvider.getApplicationContext()).apply(set).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun smb() = runBlocking {
        // Stores the SMB settings that the exports will read, then reads them back as the config
        // used to connect.
        val config = settings { onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "") }.getSmbConfig()!!
        // Creates the per-test subfolder ahead of any export; getOrThrow fails the test at once if
        // the share cannot be reached.
        SmbClientManager().createDirectoryIfNotExists(config, folder).getOrThrow()
    }

    @Test
    fun showsDetailsAndTotalsSelectsAndFilters() {
        open()
        // The per-type totals follow the seeded rows: 12 counted, 3.0 m × 2 shown as 6.0m, and 3
        // scanned.
        listOf("Store", "Location: Yard", "Staff: Bo", "Tallies (4 of 5)", "Count (12)", "Length (6.0m)", "Pack (2)", "Scan (3)")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Old").assertDoesNotExist()

        // Select all picks the four visible children, and a plain click on Timber while in
        // selection mode deselects it, leaving 3.
        longPress("Nails"); waitFor("1 selected")
        click("Select all"); waitFor("4 selected")
        click("Timber"); waitFor("3 selected")
        // Back first leaves selection mode rather than the screen, which the returning title
        // shows.
        tap("Back")
        waitFor("Full Stocktake — Store")

        tap("Show filters")
        // The search reaches the product names of pack lines, so Packs is the only match.
        type("Search name/location/PLU/notes", "rail") // a pack line's product
        waitFor("Tallies (1 of 5)"); compose.onNodeWithText("Packs").assertExists()
        type("Search name/location/PLU/notes", "")
        // The Exported filter shows Old alone.
        click("Exported"); waitFor("Tallies (1 of 5)"); compose.onNodeWithText("Old").assertExists()
        // Only one toggleable node is expected on screen; with All chosen, switching it narrows
        // the list to Packs alone.
        click("All"); compose.onNode(isToggleable()).performClick(); waitFor("Tallies (1 of 5)"); compose.onNodeWithText("Packs").assertExists()
    }

    @Test
    fun addsAChildThroughTheTypeDialogAndOpensAChild() {
        val parent = open()
        // Add opens the type dialog, and choosing Count Tally leads to the form whose Name field
        // is filled next.
        tap("Add")
        click("Count Tally")
        type("Name", "Shelf")
        tap("Start Stocktake")
        // Saving is asynchronous, so the test polls the database; the new row must then carry the
        // parent's id.
        until { stocktakes().any { it.name == "Shelf" } }
        assertEquals(parent, stocktakes().single { it.name == "Shelf" }.parentStocktakeId)
        // The new child's own screen (the form and the parent both gone), then back to the parent, which lists it.
        until { compose.onAllNodesWithContentDescription("Start Stocktake").fetchSemanticsNodes().isEmpty() &&
            compose.onAllNodesWithText("Full Stocktake — Store").fetchSemanticsNodes().isEmpty() }
        tap("Back")
        // 5 of 6: the new Shelf joins the four children shown before.
        waitFor("Tallies (5 of 6)")

        click("Timber")
        // Timber's own screen counts as reached once the parent's heading is gone; there the back
        // control is described as "Navigate back" rather than "Back".
        until { compose.onAllNodesWithText("Tallies (5 of 6)").fetchSemanticsNodes().isEmpty() }
        tap("Navigate back")
        waitFor("Full Stocktake — Store")
        // Each child's back leaves the parent once on the stack, so the system back then leaves the app.
        listOf("Packs", "Scans").forEach { click(it); until { compose.onAllNodesWithText("Tallies (5 of 6)").fetchSemanticsNodes().isEmpty() }; tap("Back"); waitFor("Tallies (5 of 6)") }
        var activity: MainActivity? = null
        // onActivity runs the system back on the activity's thread; with the parent as the only
        // screen left, the activity is expected to finish.
        scenario!!.onActivity { activity = it; it.onBackPressedDispatcher.onBackPressed() }
        until { activity!!.isFinishing }
    }

    @Test
    fun deletesAChildThroughItsDialog() {
        open()
        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick() // newest first: Scans
        // The dialog names the child; Cancel must leave it in place before the second attempt
        // deletes it.
        waitFor("Delete \"Scans\" and all its scans?")
        click("Cancel")
        compose.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        click("Delete")
        // After the delete, three unexported children are shown out of four, and five rows remain
        // in total: the parent and four children.
        until { stocktakes().none { it.name == "Scans" } }
        waitFor("Tallies (3 of 4)")
        assertEquals(5, stocktakes().size)
    }

    @Test
    fun editsTheParentsDetails() {
        val parent = open()
        tap("Edit")
        type("Location (Optional)", "Shed 2")
        type("Comment (Optional)", "Recount")
        click("Save")
        // Polls until the stored parent has the new location, then checks the comment saved in the
        // same step and the header that shows it.
        until { stocktakes().single { it.id == parent }.location == "Shed 2" }
        assertEquals("Recount", stocktakes().single { it.id == parent }.comment)
        waitFor("Location: Shed 2")
    }

    @Test
    fun exportsSelectedThenAllChildrenToTheShare() {
        // The SMB settings and the folder must exist before the screen exports.
        smb(); open()
        longPress("Nails")
        tap("Export")
        // The option counts one file for the one selected child.
        click("Selected tallies (1 files)")
        until { exported() == setOf("Old", "Nails") }
        waitFor("Full Stocktake — Store") // select mode ends
        assertEquals(1, files().size)

        tap("Export")
        // Three files: Timber, Packs and Scans remain unexported, while Old and Nails are not sent
        // again.
        click("Non-exported / changed tallies (3 files)")
        until { exported().size == 5 && ShadowToast.getTextOfLatestToast() == "Exported 3/3 tallies successfully" }
        // The part of each name after the last hyphen and before the dot gives the tally kind;
        // four exports give one file of each kind.
        assertEquals(listOf("CountTally", "LengthTally", "PackTally", "ScanTally"), files().map { it.substringAfterLast('-').substringBefore('.') }.sorted())
    }

    @Test
    fun uploadsAllChildrenToStockTools() {
        // The server is started with the key that the settings are then given.
        val server = StockToolsServer("key-1").start()
        try {
            settings { onStockToolsConfigChange(server.baseUrl, "key-1") }
            // addSession returns the session id that open binds to the parent.
            val session = server.addSession("Store", "Yard")
            open(ExportMode.STOCK_TOOLS, session)
            synchronized(server) { // the stand-in answers nothing until the second export has started
                tap("Export")
                click("Non-exported / changed tallies (4)")
                // The first upload waits at the stand-in; the export is cancelled, and another one started.
                until { Thread.getAllStackTraces().keys.any { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED } }
                click("Cancel")
                tap("Export")
                click("Non-exported / changed tallies (4)")
            }
            // Once the block is left the server answers; five exported rows means Old plus the
            // four uploaded children.
            until { exported().size == 5 }
            // Exactly four tallies reach the session, one for each unexported child, despite the
            // cancelled first attempt.
            assertEquals(4, server.sessions.single { it.id == session }.tallies.size)
            compose.onNodeWithText("Export Error").assertDoesNotExist() // the cancelled upload is no failure
        } finally {
            server.stop()
        }
    }

    @Test
    fun cancellingAnExportShowsNoError() {
        smb(); open()
        // Each option is cancelled right after it starts; "4 files" covers the four unexported
        // children.
        listOf("Full Consolidated", "Full Data for Stock Tools", "Non-exported / changed tallies (4 files)").forEach { option ->
            tap("Export"); click(option)
            click("Cancel") // while the export waits on the database or the share
            Thread.sleep(1_000) // for the step under way to end
            // Two frames let any error dialog raised by the ended step be composed before the
            // check that it is absent.
            repeat(2) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle() }
            compose.onNodeWithText("Export Error").assertDoesNotExist()
        }
    }

    @Test
    fun writesConsolidatedWorkbooksAndJsonToTheShare() {
        smb(); open()
        fun export(button: String, count: Int) {
            // Export is tapped again on each poll until the option appears, which is taken to mean
            // the previous export has ended.
            until { tap("Export"); compose.onAllNodesWithText(button).fetchSemanticsNodes().isNotEmpty() } // once the last export is done
            click(button)
            // This option asks for PLUs first; 77 selects the Board pack line and the scan.
            if (button == "Selected PLUs...") { type("PLU", "77"); click("Save") }
            // Each export adds one file, so reaching 1, 2 and then 3 files shows that each export
            // has finished.
            until { files().size == count }
        }
        // Collects the contents of every cell on every sheet and keeps only the PLU section
        // headings.
        fun plus(name: String) = Workbook.getWorkbook(File(share, name)).sheets.flatMap { s -> (0 until s.rows).flatMap { r -> s.getRow(r).map { it.contents } } }
            .filter { it.startsWith("PLU: ") }
        export("Full Consolidated", 1)
        export("Selected PLUs...", 2)
        export("Full Data for Stock Tools", 3)
        // The destructuring relies on the sorted order of files() putting the JSON, the full
        // workbook and the selected workbook in this order.
        val (json, full, selected) = files()
        // Three sections: 42 from the count and length children, 77 from Board and the scan, and
        // Rail's empty PLU under "Blank PLU".
        assertEquals(listOf("PLU: 42", "PLU: 77", "PLU: Blank PLU"), plus(full))
        assertEquals(listOf("PLU: 77"), plus(selected))
        val sections = JSONObject(File(share, json).readText()).getJSONArray("pluSections")
        assertEquals(listOf("42", "77", "Blank PLU"), (0 until sections.length()).map { sections.getJSONObject(it).getString("displayPlu") })
    }

    @Test
    fun marksSelectedChildrenAsExported() {
        open()
        // The long press picks Nails and the plain click adds Timber, so the mark button counts 2.
        longPress("Nails"); click("Timber")
        click("Mark as exported (2)")
        until { exported() == setOf("Old", "Nails", "Timber") }
        // 2 of 5: with three children exported, the default filter leaves Packs and Scans.
        waitFor("Tallies (2 of 5)")
        // Idling once more means the toast has been posted before it is read.
        compose.waitForIdle()
        assertEquals("Marked 2 tally(ies) as exported", ShadowToast.getTextOfLatestToast())
    }
}
