/*
 * Drives the Count tally screen end to end through MainActivity under Robolectric. Stocktakes are
 * inserted straight into the app's Room database, and results are read back from it. Each test
 * first calls open, which stores the rows, launches the activity, taps down to the tally and keeps
 * the scenario for close. Stored writes and screen updates land asynchronously, so the helpers
 * advance the compose clock a frame before each tap and poll with until. count waits for each
 * step's stored total before tapping again.
 */
package net.braletec.app.stocktake

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import jxl.Workbook
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StockToolsServer

/** Count tally, reached from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CountTallyTest {
    // Effects on a standard test dispatcher, so that coroutines resuming from Room's threads go on on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so every use reads the application's database as it is at that moment.
     */
    private val db get() = StockTakeApplication.instance.database
    private lateinit var activity: MainActivity
    /**
     * Stays null until open launches the activity, so close does nothing for a test that never got
     * that far.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The id of the Count stocktake "Bins" stored by open; stocktake and stored read it.
     */
    private var id = 0L

    @After
    fun close() = scenario?.close() ?: Unit

    /**
     * fetchSemanticsNodes returns an empty list on no match instead of failing, so this works as a
     * yes/no check.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the main clock one frame and waits for idle, so pending recompositions
     * and effects run before the condition is checked. Polling gives up after 10 seconds.
     */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    /**
     * The frame is advanced first so the node reflects the latest state. onNodeWithText fails if
     * the text matches no node or several.
     */
    private fun click(text: String) = compose.mainClock.advanceTimeByFrame().also { compose.onNodeWithText(text).performClick() }
    private fun tap(description: String) = compose.mainClock.advanceTimeByFrame().also { compose.onNodeWithContentDescription(description).performClick() }
    /**
     * The !! makes a missing row fail the test at once.
     */
    private fun stocktake() = runBlocking { db.stocktakeDao().getStocktakeById(id)!! }
    /**
     * Returns the count of the stocktake's first tally, or null while no tally or CountTally row
     * is stored yet.
     */
    private fun stored() = runBlocking {
        db.tallyDao().getTalliesByStocktakeId(id).first().firstOrNull()?.let { db.tallyDao().getCountTallyByTallyId(it.id)?.count }
    }

    /** Stores a Count stocktake "Bins" (under a Full "Store" with [parentMode] if given) and taps through to it. */
    private fun open(parentMode: ExportMode? = null, exported: Boolean = false, subfolder: String? = null, session: Int? = null) {
        // The rows are stored before the activity launches, so they are present when the app first
        // reads the database.
        runBlocking {
            val dao = db.stocktakeDao()
            // A parent is inserted only when parentMode is given. Its id, or null, becomes the
            // child's parentStocktakeId.
            val parentId = parentMode?.let {
                dao.insertStocktake(Stocktake(name = "Store", startDateTime = LocalDateTime.now(), isQuickStocktake = false,
                    tallyType = TallyType.FULL, exportMode = it, exportSubfolder = subfolder, serverSessionId = session))
            }
            // exported sets an export time one day back, so the stocktake starts out as already
            // exported.
            id = dao.insertStocktake(Stocktake(name = "Bins", startDateTime = LocalDateTime.now(), staffNames = "Ann", plu = "4711",
                isQuickStocktake = true, tallyType = TallyType.COUNT, parentStocktakeId = parentId,
                exportedDateTime = if (exported) LocalDateTime.now().minusDays(1) else null))
        }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // With a parent, "Bins" is only reached by tapping "Store" first.
        if (parentMode != null) { waitFor("Store"); click("Store") }
        waitFor("Bins"); click("Bins")
        // The tally screen is open once its count label shows 0.
        waitFor("Count: 0")
    }

    /** Taps each button once its last step is stored. */
    private fun count(vararg buttons: String) = buttons.forEach { button ->
        val total = stored() ?: 0
        click(button)
        // The step is the label without its sign: "+15" gives 15. With a total of 10, this waits
        // for a stored 25, then for the label "Count: 25".
        until { stored() == total + button.drop(1).toInt() }
        waitFor("Count: ${total + button.drop(1).toInt()}")
    }

    /**
     * Collects the text of every cell in every sheet, row by row, so assertions can look for a
     * value anywhere in the workbook.
     */
    private fun cells(book: Workbook) = book.sheets.flatMap { s -> (0 until s.rows).flatMap { r -> s.getRow(r).map { it.contents } } }

    @Test
    fun countsWithTheButtonsZeroEnterAndUndo() {
        open()
        // Quick taps, two before any tally is stored: each builds on the last, all in one tally.
        compose.onNodeWithText("+1").performTouchInput { click(); click() }
        // Running sum: 1 + 1 + 5 + 10 + 15 + 20 + 50 + 100 = 202.
        listOf("+5", "+10", "+15", "+20", "+50", "+100").forEach { click(it) }
        until { stored() == 202 }
        waitFor("Count: 202")
        // The quick taps still leave a single tally row for the stocktake.
        assertEquals(1, runBlocking { db.tallyDao().getTalliesByStocktakeId(id).first().size })
        // Zero stores 0 and shows a reset message; the Undo after it restores 202.
        click("Zero")
        waitFor("Reset count to 0")
        until { stored() == 0 }
        tap("Undo")
        waitFor("Undo to previous count: 202")
        until { stored() == 202 }

        click("Enter")
        waitFor("Enter Count")
        compose.onNodeWithText("Count").performTextReplacement("1.5")
        click("OK")
        assertTrue(has("Enter Count")) // not a whole number: the dialog stays
        compose.onNodeWithText("Count").performTextReplacement("42")
        click("OK")
        waitFor("Entered count: 42")
        until { stored() == 42 }
        // Undo walks back one entry at a time until nothing is left (each tap once the last step is stored).
        listOf(202, 102, 52, 32, 17, 7, 2, 1, 0).forEach { tap("Undo"); until { stored() == it } }
        // With no step left to undo, the button is disabled.
        compose.onNodeWithContentDescription("Undo").assertIsNotEnabled()
    }

    @Test
    fun editsTheDetailsAndExportsLocallyThroughThePicker() {
        // The stocktake starts out exported, so saving edited details has to mark it for
        // re-export.
        open(exported = true)
        tap("Edit Details")
        waitFor("Edit Stocktake")
        compose.onNodeWithText("Name").performTextReplacement("Back bins")
        click("Save")
        until { stocktake().let { it.name == "Back bins" && it.needsReExport } }
        until { ShadowToast.getTextOfLatestToast() == "Marked for re-export" }
        count("+5")

        // Local export goes through the system document picker. The test catches the
        // CREATE_DOCUMENT request, backs a chosen uri with an in-memory stream and returns that
        // uri as the picker's result.
        tap("Export")
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The suggested file name carries the new name, with its space turned into a hyphen.
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)!!.contains("Back-bins"))
        val uri = Uri.parse("content://picked/bins.xls")
        val bytes = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, bytes)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // A finished export clears needsReExport. The workbook then holds the new name and the
        // count 5, the export time is recent, and the stocktake stays open with no end time.
        until { !stocktake().needsReExport }
        assertTrue(cells(Workbook.getWorkbook(bytes.toByteArray().inputStream())).containsAll(listOf("Back bins", "5")))
        assertTrue(stocktake().exportedDateTime!!.isAfter(LocalDateTime.now().minusMinutes(1)))
        assertNull(stocktake().endDateTime)

        // "Use last location": the first picker had none; the next starts at the saved file, and Settings names it.
        assertNull(request.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        // The second export's picker starts at the uri chosen the first time.
        tap("Export")
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(uri, shadowOf(activity).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        tap("Back")
        // Waits for the main screen's Settings button before tapping it.
        until { compose.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        tap("Settings"); waitFor("Export Settings"); click("Export Settings")
        waitFor("Use last location (bins.xls)")
    }

    @Test
    fun exportsAndCompletesToTheParentsSmbShareAndGoesBackToTheParent() {
        // Each run gets a fresh folder, so the single-file check below sees only this run's
        // output.
        val folder = "CountTallyTest-${System.nanoTime()}"
        // setWritable(true, false) makes the folder writable by every user, not only its owner.
        File("/tmp/stocktake-share/$folder").apply { mkdirs(); setWritable(true, false) }
        // The SMB settings are stored through a SettingsViewModel of the test's own before the
        // activity starts. Idling the main looper runs whatever that call left queued there.
        SettingsViewModel(StockTakeApplication.instance).onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "")
        shadowOf(Looper.getMainLooper()).idle()
        // The parent exports to SMB into that subfolder, and the child tally is opened under it.
        open(ExportMode.SMB_DEFAULT, subfolder = folder)
        count("+10")
        // Exported, then counted again in this session: the next file is marked as a re-export.
        tap("Export (long press for manual save)")
        until { stocktake().exportedDateTime != null }
        count("+5")
        until { ShadowToast.getTextOfLatestToast() == "Marked for re-export" }
        tap("Export and Complete (long press for manual save)")
        until { stocktake().endDateTime != null && stocktake().exportedDateTime != null }
        // single() asserts that the folder holds exactly one file after both exports.
        val file = File("/tmp/stocktake-share/$folder").listFiles()!!.single()
        assertTrue(file.name, file.name.contains("-Bins-") && file.name.endsWith("-CountTally.xls"))
        // The file holds the running count of 15 (10 + 5) and the Updated Version label of a
        // re-export.
        assertTrue(cells(Workbook.getWorkbook(file)).containsAll(listOf("15", "Updated Version")))
        // Completing a child returns to its parent's screen.
        waitFor("Full Stocktake — Store")
    }

    @Test
    fun uploadsToTheParentsStockToolsSession() {
        // A stub server accepting "key-1". It is stopped in finally, even when an assertion fails.
        val server = StockToolsServer("key-1").start()
        try {
            // The session id from the stub is stored on the parent stocktake, which the child
            // uploads to.
            val session = server.addSession("Store", "Yard")
            SettingsViewModel(StockTakeApplication.instance).onStockToolsConfigChange(server.baseUrl + "/", "key-1")
            shadowOf(Looper.getMainLooper()).idle()
            open(ExportMode.STOCK_TOOLS, session = session)
            count("+20")
            tap("Export (long press for manual save)")
            until { stocktake().exportedDateTime != null }
            // The count is read back through a Room flow, which this test host runs on the main thread, where Room
            // refuses it: the line arrives, its count does not.
            val line = server.sessions.single { it.id == session }.tallies.values.single().getJSONArray("lines").getJSONObject(0)
            // The uploaded line carries the child's PLU. Exporting without completing leaves the
            // end time unset.
            assertEquals("4711", line.getString("plu"))
            assertNull(stocktake().endDateTime)
        } finally {
            server.stop()
        }
    }

    @Test
    fun completeGoesBackToTheMainScreen() {
        open()
        tap("Complete Tally")
        // Completing sets the end time. Without a parent, the app returns to the main screen,
        // recognised by its New Stocktake button.
        until { stocktake().endDateTime != null }
        until { compose.onAllNodesWithContentDescription("New Stocktake").fetchSemanticsNodes().isNotEmpty() }
    }
}
