/*
 * Exercises the length tally screen under Robolectric. Each test stores a Length stocktake named
 * Deck, optionally under a Full parent that carries the export settings, launches MainActivity and
 * taps through to the table view. After each step the text on screen is checked against the
 * length_tallies rows read back through the DAO. Exports are caught in three ways: a document
 * picker request answered with a registered output stream, a file written into a share subfolder,
 * and the tallies received by a local StockToolsServer. Before each test the shared Compose UI
 * dispatcher is rebound, so no test starts with scheduling state left over from an earlier one.
 */
package net.braletec.app.stocktake

import android.os.Looper
import java.io.File
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import stubs.StockToolsServer
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import kotlin.coroutines.ContinuationInterceptor
import jxl.Workbook
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Length tally: a Length stocktake "Deck" opened from MainActivity's main screen. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp") // all length buttons inside the card
class LengthTallyTest {
    /**
     * With a StandardTestDispatcher, coroutines launched by composition wait until the test
     * advances the clock, which until() does on every poll.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val db get() = StockTakeApplication.instance.database
    /**
     * Set through onActivity in open; the export test reads this activity's started-activity queue
     * and content resolver.
     */
    private lateinit var activity: MainActivity
    /**
     * The id of Deck, set by open and read by stocktake() and counts().
     */
    private var id = 0L

    /** Compose keeps one AndroidUiDispatcher per JVM; reset it between tests (robolectric#7055, #9043). */
    @Before
    fun freshUiDispatcher() {
        // The dispatcher is taken from the AndroidUiDispatcher.Main context under its interceptor
        // key.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Rebinds it to the Choreographer of this test's main thread and clears both scheduling
        // flags, so that dispatches are scheduled afresh.
        ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
        ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() = scenario?.close() ?: Unit

    /**
     * substring = true lets waitFor match part of a line, such as "(total 6)".
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Waits for the description to appear, then clicks the first match, so duplicate descriptions
     * do not fail the click.
     */
    private fun tap(description: String) = until { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        .also { compose.onAllNodesWithContentDescription(description).onFirst().performClick() }
    /**
     * open must have run first, or the non-null assertion throws.
     */
    private fun stocktake() = runBlocking { db.stocktakeDao().getStocktakeById(id)!! }
    /** The stored length_tallies rows as length to count. */
    private fun counts() = runBlocking {
        // Joins every tally of Deck to its length rows; if the same length appears in two tallies,
        // associate keeps only the last count.
        db.tallyDao().getTalliesByStocktakeId(id).first().flatMap { db.tallyDao().getLengthTalliesByTallyId(it.id) }
            .associate { it.length to it.count }
    }

    /** Stores "Deck" with [counts] (length to count) and taps it on the main screen, reaching the table view. */
    private fun open(counts: Map<Double, Int> = emptyMap(), parentMode: ExportMode? = null, subfolder: String? = null, session: Int? = null) {
        runBlocking {
            // A Full parent is stored only when a parent mode is given; its mode, subfolder and
            // session are what the export tests below rely on.
            val parentId = parentMode?.let {
                db.stocktakeDao().insertStocktake(Stocktake(name = "Store", startDateTime = LocalDateTime.now(), isQuickStocktake = false,
                    tallyType = TallyType.FULL, exportMode = it, exportSubfolder = subfolder, serverSessionId = session))
            }
            // A Tally row is made only when counts are given, so open() with no counts starts with
            // no length rows.
            id = db.stocktakeDao().insertStocktake(Stocktake(name = "Deck", startDateTime = LocalDateTime.now(), staffNames = "Ann",
                isQuickStocktake = true, tallyType = TallyType.LENGTH, tallyCount = 1, parentStocktakeId = parentId))
            if (counts.isNotEmpty()) {
                val tallyId = db.tallyDao().insertTally(Tally(stocktakeId = id, name = "Deck", location = null, staffNames = "Ann", startDateTime = LocalDateTime.now()))
                counts.forEach { (length, count) -> db.tallyDao().insertLengthTally(LengthTally(tallyId, length, count)) }
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // With a parent, Deck is reached through the parent's screen, which is where the share
        // export test ends up again.
        if (parentMode != null) { waitFor("Store"); click("Store") }
        waitFor("Deck"); click("Deck")
        waitFor("Length Tally Table")
    }

    @Test
    fun entersLengthsWithStreaksCustomValuesUndoAndClearLog() {
        open()
        // The button labelled 24 adds one 2.4 m piece; three taps in a row appear as one streak
        // line, "x3".
        click("Add Length")
        waitFor("Board Lengths (Live)")
        repeat(3) { click("24"); compose.waitForIdle() }
        waitFor("2.4m x3 (total 3)")
        until { counts() == mapOf(2.4 to 3) }
        // Undo takes one piece off 2.4m, from 3 to 2, both in the log and in the stored row.
        tap("Undo")
        waitFor("Undo 2.4m: 3 back to 2")
        until { counts() == mapOf(2.4 to 2) }
        // Two plus four taps makes 6, so the next tap on 24 goes past the threshold.
        repeat(4) { click("24"); compose.waitForIdle() }
        waitFor("(total 6)")
        // Above 5 a tap opens the custom value dialog; the count may not go below zero.
        click("24")
        waitFor("Change 24cm Count")
        compose.onNodeWithText("Use negative numbers to subtract").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("-9")
        click("Confirm")
        // Subtracting 9 from 6 would leave -3, so the dialog refuses it.
        waitFor("Cannot reduce count below zero")
        click("OK")
        // Typed as a person would: the minus sign first, then the digit.
        compose.onNode(hasSetTextAction()).performTextReplacement("-")
        compose.onNode(hasSetTextAction()).performTextInput("2")
        click("Confirm")
        // 6 − 2 gives the total of 4 shown.
        waitFor("2.4m -2 (total 4)")
        // The button labelled 5 adds one 0.5 m piece.
        click("5"); compose.waitForIdle()
        until { counts() == mapOf(0.5 to 1, 2.4 to 4) }
        tap("Clear Log")
        click("Clear")
        waitFor("No recent entries.")
        // Clear Log empties only the list of recent entries; the stored counts stay unchanged.
        assertEquals(mapOf(0.5 to 1, 2.4 to 4), counts())
        // Back on the table view the counts and the total in metres are read again.
        tap("Back")
        waitFor("Length Tally Table")
        // 10.1 = 2.4 × 4 + 0.5 × 1.
        waitFor("Total: 10.1")
        assertTrue(has("2.4m") && has("0.5m"))
    }

    @Test
    fun setsACountEditsTheDetailsAndCompletes() {
        open(mapOf(2.4 to 3, 4.8 to 1))
        // 12.0 = 2.4 × 3 + 4.8 × 1.
        waitFor("Total: 12.0")
        // The node reading exactly "3" is the 2.4 m count, and it must be the only node with that
        // text.
        click("3")
        waitFor("Set Count for 2.40m")
        compose.onNodeWithText("New Count").performTextInput("7")
        click("Save")
        // 21.6 = 2.4 × 7 + 4.8 × 1.
        waitFor("Total: 21.6")
        until { counts() == mapOf(2.4 to 7, 4.8 to 1) }

        tap("Edit Details")
        waitFor("Edit Stocktake")
        compose.onNodeWithText("Name (Required)").performTextReplacement("Back deck")
        compose.onNodeWithText("Location (Optional)").performTextInput("Yard")
        click("Save")
        until { stocktake().name == "Back deck" }
        assertEquals("Yard", stocktake().location)

        tap("Complete Tally")
        // Complete Tally sets the end time; nothing about export is checked here.
        until { stocktake().endDateTime != null }
    }

    @Test
    fun exportsLocallyThroughThePickerAndRecordsTheTime() {
        open(mapOf(2.4 to 3))
        tap("Export")
        // Without a parent, Export goes through the system document picker, seen here as the
        // activity-for-result request it starts.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)!!.contains("Deck-LengthTally"))
        val uri = Uri.parse("content://picked/deck.xls")
        val bytes = ByteArrayOutputStream()
        // The shadow content resolver hands this stream to whatever writes to the uri, so the
        // workbook ends up in memory.
        shadowOf(activity.contentResolver).registerOutputStream(uri, bytes)
        // Answering RESULT_OK with the uri plays the part of the user picking a file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { bytes.size() > 0 }
        val sheet = Workbook.getWorkbook(bytes.toByteArray().inputStream()).getSheet(0)
        assertTrue((0 until sheet.rows).flatMap { r -> sheet.getRow(r).map { it.contents } }.any { it.contains("2.4") })
        until { stocktake().exportedDateTime != null }
        // The export records a time but leaves the tally open.
        assertNull(stocktake().endDateTime)
    }

    @Test
    fun exportsAndCompletesToTheParentsShareInTheSettingsListStyleAndGoesBackToTheParent() {
        val folder = "LengthTallyTest-${System.nanoTime()}"
        // The folder is made writable for all users ahead of time, so that a process running as
        // another user can write into it.
        File("/tmp/stocktake-share/$folder").apply { mkdirs(); setWritable(true, false) }
        SettingsViewModel(StockTakeApplication.instance).apply {
            onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "")
            // The LIST style gives one row per length with its count and total, as checked below.
            onLengthExportStyleChange(LengthExportStyle.LIST)
        }
        // Drains the main looper so the settings are stored before the screen reads them.
        shadowOf(Looper.getMainLooper()).idle()
        open(mapOf(2.4 to 3), ExportMode.SMB_DEFAULT, subfolder = folder)
        waitFor("Total: 7.2")
        tap("Export and Complete (long press for manual save)")
        // This button must set both the export time and the end time.
        until { stocktake().endDateTime != null && stocktake().exportedDateTime != null }
        val file = File("/tmp/stocktake-share/$folder").listFiles()!!.single()
        val sheet = Workbook.getWorkbook(file).getSheet(0)
        // Takes the first three cells of each row: the headers, then 2.4, 3 and 7.2 (2.4 × 3).
        val rows = (0 until sheet.rows).map { r -> sheet.getRow(r).take(3).map { it.contents } }
        // The row list serves as the failure message, so a mismatch prints the sheet.
        assertTrue(rows.toString(), listOf("Length (m)", "Count", "Total Length (m)") in rows && listOf("2.4", "3", "7.2") in rows)
        // After completing, the app returns to the parent screen that Deck was opened from.
        waitFor("Full Stocktake — Store")
    }

    @Test
    fun uploadsToTheParentsStockToolsSession() {
        val server = StockToolsServer("key-1").start()
        try {
            val session = server.addSession("Store", "Yard")
            // The base URL is passed with a trailing slash as it is, and the upload must still
            // reach the session.
            SettingsViewModel(StockTakeApplication.instance).onStockToolsConfigChange(server.baseUrl + "/", "key-1")
            shadowOf(Looper.getMainLooper()).idle()
            open(mapOf(2.4 to 3, 4.8 to 1), ExportMode.STOCK_TOOLS, session = session)
            waitFor("Total: 12.0")
            tap("Export (long press for manual save)")
            until { stocktake().exportedDateTime != null }
            // A single tally arrives in the session; its lines carry length_m and piece_count in
            // the stored order, 2.4 first.
            val lines = server.sessions.single { it.id == session }.tallies.values.single().getJSONArray("lines")
            assertEquals(listOf(2.4 to 3, 4.8 to 1),
                (0 until lines.length()).map { lines.getJSONObject(it).let { l -> l.getDouble("length_m") to l.getInt("piece_count") } })
            // A plain export, unlike Export and Complete, leaves the end time null.
            assertNull(stocktake().endDateTime)
        } finally {
            server.stop()
        }
    }
}
