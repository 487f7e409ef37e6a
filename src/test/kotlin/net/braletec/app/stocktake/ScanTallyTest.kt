/*
 * Robolectric and Compose UI tests that drive MainActivity against the app's live Room database
 * through its Scan stocktake screens. Each test first calls open(), which stores a Scan stocktake,
 * launches the activity and taps through to its tally view. It then acts through the UI or the
 * screen's view model and checks stored rows, stocktake fields, toasts, tones, exported workbooks
 * or a stub server. Every wait goes through until(), which advances the compose clock one frame
 * and idles before each check, so effects queued on the StandardTestDispatcher get to run. open()
 * sets the id field that stocktake() reads, so it must run first in every test.
 */
package net.braletec.app.stocktake

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavViewModelStoreProvider
import androidx.test.core.app.ActivityScenario
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import jxl.Workbook
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.ui.screens.quick.QuickScanTallyViewModel
import net.braletec.app.stocktake.ui.screens.quick.onBarcodeRead
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import stubs.StockToolsServer

/** Scan tally: the scan screen and the scan tally view, reached from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScanTallyTest {
    // Effects on a standard test dispatcher: coroutines resuming from Room's threads go on on the main thread, as on a
    // device (the default unconfined one runs navigation on Room's thread); the waits below pump it.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use reads the database held by the running application instance.
     */
    private val db get() = StockTakeApplication.instance.database
    private lateinit var activity: MainActivity
    /**
     * Row id of the "Shelf" stocktake, set by open(); stocktake() throws on its !! if open() has
     * not stored one.
     */
    private var id = 0L

    /**
     * Substring match, so true as soon as any node's text contains the given text, e.g. "Camera
     * permission is required" also matches the full sentence.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the main clock by one frame and waits for idle before testing; the wait
     * fails after 10,000 ms.
     */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    // A frame first, so that gesture handlers of what just appeared (launched on the test dispatcher) are listening.
    private fun click(text: String) = compose.mainClock.advanceTimeByFrame().also { compose.onNodeWithText(text).performClick() }
    /**
     * Same as click, but finds the node by content description, for icon buttons.
     */
    private fun tap(description: String) = compose.mainClock.advanceTimeByFrame().also { compose.onNodeWithContentDescription(description).performClick() }
    private fun stocktake() = runBlocking { db.stocktakeDao().getStocktakeById(id)!! }
    /**
     * Reads tally 1 by fixed id, not by stocktake, and maps each PLU to its count; a repeated PLU
     * would keep only its last count.
     */
    private fun rows() = runBlocking { db.tallyDao().getScanTalliesByTallyId(1).associate { it.plu to it.count } }

    /** Stores a Scan stocktake "Shelf" (under a Full "Store" with [parentMode] if given) and taps through to its tally view. */
    private fun open(rows: Map<String, Int> = emptyMap(), parentMode: ExportMode? = null, exported: Boolean = false, subfolder: String? = null, session: Int? = null) {
        runBlocking {
            val dao = db.stocktakeDao()
            // Null when no parentMode is given, so "Shelf" is then stored at top level with no
            // parent.
            val parentId = parentMode?.let {
                dao.insertStocktake(Stocktake(name = "Store", startDateTime = LocalDateTime.now(), isQuickStocktake = false,
                    tallyType = TallyType.FULL, exportMode = it, exportSubfolder = subfolder, serverSessionId = session))
            }
            // With exported, the export time is a day old, so any later edit counts as an edit
            // after an export.
            id = dao.insertStocktake(Stocktake(name = "Shelf", startDateTime = LocalDateTime.now(), staffNames = "Ann",
                isQuickStocktake = true, tallyType = TallyType.SCAN, parentStocktakeId = parentId,
                exportedDateTime = if (exported) LocalDateTime.now().minusDays(1) else null))
            // With no rows no tally is stored at all, and the view opens showing a total of 0.
            if (rows.isNotEmpty()) {
                val tally = db.tallyDao().insertTally(Tally(stocktakeId = id, name = "Shelf", location = null, staffNames = "Ann", startDateTime = LocalDateTime.now()))
                rows.forEach { (plu, count) -> db.tallyDao().insertScanTally(ScanTally(tally, plu, count)) }
            }
        }
        // Keeps the activity for shadows, permission results and the view model lookup in
        // topModel().
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // With a parent, the main list shows "Store" and "Shelf" is only reached inside it.
        if (parentMode != null) { waitFor("Store"); click("Store") }
        waitFor("Shelf"); click("Shelf")
        // Waits for the view's total, the sum of the seeded counts, e.g. 3 + 2 gives "Total Items
        // Scanned: 5".
        waitFor("Total Items Scanned: ${rows.values.sum()}")
    }

    /** The scan screen's view model, held in its back stack entry's store (the last one made). */
    private fun topModel(): QuickScanTallyViewModel {
        val store = activity.viewModelStore
        // single() fails unless the activity's store holds exactly one navigation store provider.
        val nav = store.keys().map { store[it] }.filterIsInstance<NavViewModelStoreProvider>().single()
        @Suppress("UNCHECKED_CAST")
        val stores = nav.javaClass.getDeclaredField("viewModelStores").apply { isAccessible = true }.get(nav) as Map<String, ViewModelStore>
        // Gathers every view model of every entry and takes the last QuickScanTallyViewModel in
        // the map's iteration order.
        return stores.values.flatMap { s -> s.keys().map { s[it] } }.filterIsInstance<QuickScanTallyViewModel>().last()
    }

    /** Answers the CreateDocument picker with a Uri whose bytes are kept; returns the first two cells of each row. */
    private fun answerPicker(fileName: String = "Shelf"): List<List<String>> {
        // Polls until the export has started the document picker; the export has not written
        // anything yet.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The suggested file name must contain fileName; a name with a space shows up hyphenated,
        // as in "Back-shelf".
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)!!.contains(fileName))
        val uri = Uri.parse("content://picked/shelf.xls")
        val bytes = ByteArrayOutputStream()
        // Output written through the content resolver to this Uri lands in bytes, so the workbook
        // can be read back in memory.
        shadowOf(activity.contentResolver).registerOutputStream(uri, bytes)
        // RESULT_OK with the Uri as data lets the waiting export go on and write the file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { bytes.size() > 0 }
        return cells(Workbook.getWorkbook(bytes.toByteArray().inputStream()))
    }

    /**
     * Reads the first sheet only; a row with one cell gives a one-item list, so the "in" checks
     * need both PLU and count cells.
     */
    private fun cells(book: Workbook) = book.getSheet(0).let { s -> (0 until s.rows).map { r -> s.getRow(r).take(2).map { it.contents } } }

    @Test
    fun scanScreenAsksForTheCameraAndAddsACodeReadTwiceInARow() {
        open()
        // The camera stand-in: CameraX (Camera2) and ML Kit set up as their library manifests would, on Robolectric's camera
        // service, which has no camera: the bind is refused and logged.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        // Registers ML Kit's common, vision and barcode components on the activity context.
        MlKitContext.initializeIfNeeded(activity, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar()))
        // No camera permission is granted yet, so this tap shows the permission notice and asks
        // for the permission.
        click("Scan Item")
        waitFor("Camera permission is required to scan.")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Hands the grant to the activity's own callback, as the system dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        until { !has("Camera permission is required") }
        // Each poll also runs the main looper for 100 ms of its clock, until the failed CameraX
        // bind shows in the "StockTake" log.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); ShadowLog.getLogsForTag("StockTake").any { it.msg == "Use case binding failed" } }
        tap("Start Scanning")
        waitFor("Scanning...")

        // The analyzer hands each decoded barcode to onBarcodeRead; from there on the app's own code runs.
        val model = topModel()
        // Fresh last-code and streak state owned by the test and passed to every onBarcodeRead
        // call, so reads chain as they would from the analyzer.
        val last = mutableStateOf<String?>(null)
        val streak = mutableStateOf(0)
        val sound = SoundManager.getInstance(activity)
        // Runs on the main thread once idle, handing the codes over one by one in order.
        fun read(vararg codes: String, format: Int = Barcode.FORMAT_CODE_128) =
            compose.runOnIdle { codes.forEach { onBarcodeRead(format, it, model, last, streak, sound) } }

        read("12345", "54321", "12345")          // never twice in a row
        read("1234", "1234", "1234567", "1234567")
        read("123456", "123456", format = Barcode.FORMAT_QR_CODE)
        // None of the three calls above added a row: the list is still empty and no tone has
        // played.
        assertTrue(has("No scans yet"))
        assertEquals(emptyList<Any>(), ShadowToneGenerator.getPlayedTones())

        // Read twice it counts; read twice more at once (the same PLU inside 2.5 s) it is dropped; after 2.5 s it counts again.
        read("12345", "12345", "12345", "12345")
        waitFor("Scanned 12345, new total: 1")
        // Exactly one tone for the four reads, so only one of them counted.
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().single().type())
        assertEquals(mapOf("12345" to 1), rows())
        // Real time, 100 ms past the 2.5 s window; the compose clock is not advanced by this.
        Thread.sleep(2600)
        read("12345", "12345")
        waitFor("Scanned 12345, new total: 2")
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)

        // Undo takes back the latest count only, 2 down to 1, both on screen and in the stored
        // row.
        tap("Undo")
        waitFor("Undo: 12345 back to 1")
        waitFor("12345: 1")
        assertEquals(mapOf("12345" to 1), rows())
    }

    @Test
    fun tallyViewListsRowsAndSetsAQuantity() {
        // Exported a day ago, so the first edit here marks the stocktake for re-export.
        open(mapOf("11111" to 3, "222222" to 2), exported = true)
        assertTrue(has("Total Unique Products: 2"))
        // A long press on a row opens its set-count dialog.
        compose.onNodeWithText("11111").performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor("Set Count for 11111")
        compose.onNodeWithText("New Count").performTextReplacement("-1")
        // A negative count leaves Confirm disabled, so nothing is stored.
        compose.onNodeWithText("Confirm").assertIsNotEnabled()
        compose.onNodeWithText("New Count").performTextReplacement("7")
        click("Confirm")
        // 7 + 2 = 9 once the new count replaces 3.
        waitFor("Total Items Scanned: 9")
        assertEquals(mapOf("11111" to 7, "222222" to 2), rows())
        // An edit after an export marks the stocktake for re-export.
        until { stocktake().needsReExport }
        assertEquals("Marked for re-export", ShadowToast.getTextOfLatestToast())

        // A count of 0 removes the row.
        compose.onNodeWithText("11111").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("New Count").performTextReplacement("0")
        click("Confirm")
        waitFor("Total Unique Products: 1")
        assertEquals(mapOf("222222" to 2), rows())
        // Undo brings the removed row back at its count; only the first edit showed the toast.
        compose.runOnIdle { topModel().onUndo() }
        until { rows() == mapOf("11111" to 7, "222222" to 2) }
        // One toast in total: the second edit, to 0, found the stocktake already marked and showed
        // none.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun editsDetailsAndReExportsLocallyThroughThePicker() {
        open(mapOf("11111" to 3), exported = true)
        tap("Edit Details")
        compose.onNodeWithText("Name (Required)").performTextReplacement("Back shelf")
        click("Save")
        // Renaming after an export also marks the stocktake for re-export.
        until { stocktake().let { it.name == "Back shelf" && it.needsReExport } }

        tap("Export")
        // The picker's title carries the new name with its space turned into a hyphen, and the
        // sheet holds the row PLU then count.
        assertTrue(listOf("11111", "3") in answerPicker("Back-shelf"))
        // A finished local export clears the mark and stamps a fresh export time; a plain export
        // leaves the end time unset.
        until { !stocktake().needsReExport }
        assertTrue(stocktake().exportedDateTime!!.isAfter(LocalDateTime.now().minusMinutes(1)))
        assertNull(stocktake().endDateTime)
        // A later edit keeps the new export time and marks the stocktake again.
        tap("Edit Details")
        compose.onNodeWithText("Name (Required)").performTextReplacement("Shelf")
        click("Save")
        until { stocktake().let { it.name == "Shelf" && it.needsReExport } }
        assertTrue(stocktake().exportedDateTime!!.isAfter(LocalDateTime.now().minusMinutes(1)))
    }

    @Test
    fun exportAndCompleteWritesTheFileCompletesAndGoesBackToMain() {
        open(mapOf("11111" to 3))
        // Both export and complete: the picker is answered, then both end and export times are
        // set.
        tap("Export and Complete")
        answerPicker()
        until { stocktake().endDateTime != null && stocktake().exportedDateTime != null }
        // The main screen is recognised by its "New Stocktake" button.
        until { compose.onAllNodesWithContentDescription("New Stocktake").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun exportsToTheParentsSmbShareOnceConfigured() {
        // A fresh folder name per run, so listFiles() below sees only this run's file.
        val folder = "ScanTallyTest-${System.nanoTime()}"
        // Made writable for every user before any export is tried.
        File("/tmp/stocktake-share/$folder").apply { mkdirs(); setWritable(true, false) }
        // The parent's export mode and subfolder decide where the child Scan tally is written.
        open(mapOf("11111" to 3), parentMode = ExportMode.SMB_DEFAULT, subfolder = folder)
        tap("Export (long press for manual save)")
        // With no SMB settings saved yet the export stops at a dialog and sets no export time.
        waitFor("SMB configuration not found in settings")
        click("OK")
        assertNull(stocktake().exportedDateTime)

        // Saves the share settings through a separate settings model; idling the main looper lets
        // the save finish before the next tap.
        SettingsViewModel(StockTakeApplication.instance).onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "")
        shadowOf(Looper.getMainLooper()).idle()
        tap("Export (long press for manual save)")
        until { stocktake().exportedDateTime != null }
        // single() fails unless exactly one file was written into the folder.
        val file = File("/tmp/stocktake-share/$folder").listFiles()!!.single()
        // The written file's name holds the stocktake name and ends with "-ScanTally.xls".
        assertTrue(file.name, file.name.contains("-Shelf-") && file.name.endsWith("-ScanTally.xls"))
        assertTrue(listOf("11111", "3") in cells(Workbook.getWorkbook(file)))
        // A network export that succeeds opens no picker.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun uploadsToTheParentsStockToolsSessionCompletesAndGoesBackToTheParent() {
        // Stub Stock Tools server that accepts the key "key-1".
        val server = StockToolsServer("key-1").start()
        try {
            val session = server.addSession("Store", "Yard")
            // Saved with a trailing slash on the base URL, before the activity starts.
            SettingsViewModel(StockTakeApplication.instance).onStockToolsConfigChange(server.baseUrl + "/", "key-1")
            shadowOf(Looper.getMainLooper()).idle()
            open(mapOf("11111" to 3, "222222" to 2), parentMode = ExportMode.STOCK_TOOLS, session = session)
            tap("Export and Complete (long press for manual save)")
            until { stocktake().endDateTime != null && stocktake().exportedDateTime != null }
            // The only tally uploaded to that session; its lines keep the rows' order with the
            // counts as piece_count.
            val lines = server.sessions.single { it.id == session }.tallies.values.single().getJSONArray("lines")
            assertEquals(listOf("11111" to 3, "222222" to 2),
                (0 until lines.length()).map { lines.getJSONObject(it).let { l -> l.getString("plu") to l.getInt("piece_count") } })
            // On completion the app goes back to the parent's Full stocktake view.
            waitFor("Full Stocktake — Store")
        } finally {
            server.stop()
        }
    }

    @Test
    fun completeGoesBackToTheParent() {
        // A MANUAL parent: completing needs no export, so only the end time is checked.
        open(mapOf("11111" to 3), parentMode = ExportMode.MANUAL)
        tap("Complete Tally")
        until { stocktake().endDateTime != null }
        waitFor("Full Stocktake — Store")
    }
}
