/*
 * Checks MainActivity's start screen under Robolectric against the app's own Room database. Each
 * test first stores stocktakes and tallies through the DAOs, then launches the activity and polls
 * the Compose semantics tree. The helpers share one compose rule, and until advances its main
 * clock by a frame on every poll so that Room emissions recompose before a condition is read. The
 * tests cover list order and per-type totals, opening each type's screen, confirmed deletion, the
 * completed filter, and the settings and new buttons.
 */
package net.braletec.app.stocktake

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.LocalDateTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Main screen: the start screen's jobs, run from MainActivity on stocktakes stored first. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // room for every stocktake of a test without scrolling the list
class MainScreenTest {
    /**
     * An empty rule launches no activity, so every test calls start() before it queries nodes.
     */
    @get:Rule
    // Effects resume on the test's main thread (as on a device), not on the Room thread that woke them.
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use reads the database of the application instance the current test runs
     * in.
     */
    private val db get() = StockTakeApplication.instance.database
    /**
     * One instant for the whole test. store() subtracts whole hours from it, so start times differ
     * by exactly the hoursAgo given, and completed rows end at this instant.
     */
    private val now = LocalDateTime.now()

    /**
     * Returns false instead of failing when no node has exactly this text, unlike onNodeWithText.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds and advances the main clock one frame before each check, so
     * pending recomposition runs first; waitUntil fails the test on timeout.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    private fun waitGone(text: String) = until { !has(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Clicks the first match in tree order, since every row carries its own icon with the same
     * description. With rows listed newest first, this hits the newest row.
     */
    private fun tap(description: String) = compose.onAllNodesWithContentDescription(description).onFirst().performClick()
    /**
     * Top edge in root coordinates, used to compare the vertical order of rows.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Stores a stocktake started [hoursAgo] hours ago; returns its id. */
    private fun store(name: String, type: TallyType, hoursAgo: Long = 0, done: Boolean = false, parent: Long? = null) = runBlocking {
        // Every type except FULL is stored as quick, and only done rows get an end time.
        // insertStocktake's result is the id that store() returns.
        db.stocktakeDao().insertStocktake(Stocktake(name = name, startDateTime = now.minusHours(hoursAgo), endDateTime = if (done) now else null,
            isQuickStocktake = type != TallyType.FULL, tallyType = type, parentStocktakeId = parent))
    }

    /**
     * Each call inserts a new tally header and returns its id, so two calls on one stocktake give
     * two tallies.
     */
    private fun tally(stocktakeId: Long) = runBlocking {
        db.tallyDao().insertTally(Tally(stocktakeId = stocktakeId, name = "T", location = null, staffNames = "Ann", startDateTime = now))
    }

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun listsTopLevelStocktakesNewestFirstWithTheirTypesTotals() {
        val count = store("Counts", TallyType.COUNT, hoursAgo = 4)
        val length = store("Lengths", TallyType.LENGTH, hoursAgo = 3)
        val pack = store("Packs", TallyType.PACK, hoursAgo = 2)
        val scan = store("Scans", TallyType.SCAN, hoursAgo = 1)
        store("Child", TallyType.COUNT, parent = store("Store", TallyType.FULL, hoursAgo = 5))
        runBlocking {
            // Count total: 5 + 7 = 12.
            db.tallyDao().insertCountTally(CountTally(tally(count), 5))
            db.tallyDao().insertCountTally(CountTally(tally(count), 7))
            // Length total: 2.5 m × 4 + 1.2 m × 1 = 11.2 m.
            tally(length).let { db.tallyDao().insertLengthTally(LengthTally(it, 2.5, 4)); db.tallyDao().insertLengthTally(LengthTally(it, 1.2, 1)) }
            // Two rows with PLUs 0 and 1. The summary counts rows, so it shows Packs: 2 rather
            // than the 12.0 their counts add up to.
            repeat(2) { db.stocktakeDao().insertPackTally(PackTally(stocktakeId = pack, packName = "P", productName = "Nails", plu = "$it", comment = null, totalCount = 6.0, createdAt = now)) }
            // Scan total: 3 + 4 = 7.
            tally(scan).let { db.tallyDao().insertScanTally(ScanTally(it, "111", 3)); db.tallyDao().insertScanTally(ScanTally(it, "222", 4)) }
        }
        start()
        // Store is the oldest row, so waiting for it waits for the list to load.
        waitFor("Store")
        listOf("Count Tally - Total: 12", "Length Tally - Total: 11.2m", "Pack Tally - Packs: 2", "Scan Tally - Scanned: 7", "Full Stocktake")
            .forEach { compose.onNodeWithText(it).fetchSemanticsNode() }
        val tops = listOf("Scans", "Packs", "Lengths", "Counts", "Store").map { top(it) }
        // Start times from 1 to 5 hours ago must give rising top edges. The list runs newest
        // first, so the tops are already sorted.
        assertEquals(tops.sorted(), tops)
        // The child is the newest stocktake, yet rows with a parent stay off the main list.
        assertEquals(false, has("Child"))
    }

    @Test
    fun tappingAStocktakeOpensTheScreenOfItsTallyType() {
        // Enum interpolation gives names such as Shop FULL; only the Full screen's title repeats
        // the stocktake name.
        mapOf(TallyType.COUNT to "Count Tally", TallyType.LENGTH to "Length Tally", TallyType.PACK to "Quick Pack Tally",
            TallyType.SCAN to "View Tally", TallyType.FULL to "Full Stocktake — Shop FULL").forEach { (type, title) ->
            store("Shop $type", type)
            // Closing each scenario leaves one activity at a time. Stored rows are kept, so the
            // list grows by one row per round.
            start().use {
                waitFor("Shop $type")
                click("Shop $type")
                waitFor(title)
            }
        }
    }

    @Test
    fun deleteAsksThenRemovesTheStocktakeWithItsChildrenAndTallies() {
        // Keep is an hour older than Store, so the first Delete icon belongs to Store.
        store("Keep", TallyType.COUNT, hoursAgo = 1)
        val parent = store("Store", TallyType.FULL)
        val child = store("Shelf", TallyType.COUNT, parent = parent)
        val tallyId = tally(child)
        runBlocking { db.tallyDao().insertCountTally(CountTally(tallyId, 5)) }
        start()
        waitFor("Store")
        tap("Delete")
        click("Cancel")
        // The dialog title is gone once Cancel closes it, and nothing has been removed.
        waitGone("Delete Stocktake")
        assertEquals(true, has("Store"))
        tap("Delete")
        // Icons are matched by description, so the dialog's confirm button is the only node with
        // the exact text Delete.
        click("Delete")
        waitGone("Store")
        assertEquals(true, has("Keep"))
        runBlocking {
            // Deleting the parent also removes its child stocktake and the child's count rows.
            assertNull(db.stocktakeDao().getStocktakeById(parent))
            assertNull(db.stocktakeDao().getStocktakeById(child))
            assertNull(db.tallyDao().getCountTallyByTallyId(tallyId))
        }
    }

    @Test
    fun filterShowsOnlyCompletedStocktakes() {
        store("Open", TallyType.COUNT)
        store("Done", TallyType.COUNT, done = true)
        start()
        waitFor("Open")
        // After the tap, the same button carries the description Show All Stocktakes, and tapping
        // it turns the filter off again.
        tap("Show Only Completed")
        waitGone("Open")
        assertEquals(true, has("Done"))
        tap("Show All Stocktakes")
        waitFor("Open")
    }

    @Test
    fun settingsButtonOpensSettings() {
        start()
        tap("Settings")
        waitFor("Display & Interface")
    }

    @Test
    fun newButtonOpensTheNewStocktakeScreenForTheChosenType() {
        start()
        tap("New Stocktake")
        waitFor("Select Stocktake Type")
        // The chosen label must stay visible on the form, while the dialog's title must be gone.
        click("Pack Tally")
        waitFor("New Stocktake")
        assertEquals(true, has("Pack Tally"))
        assertEquals(false, has("Select Stocktake Type"))
    }
}
