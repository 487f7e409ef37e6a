/*
 * Drives the pack tally screen of one Pack stocktake named Shelf through MainActivity. It covers
 * adding, editing, copying and deleting packs, editing details, exporting to a picked document, to
 * a parent's SMB share or to a Stock Tools session, completing, and rejecting bad counts. open()
 * seeds the database, stores the new row's key in id and taps through to the screen; stocktake()
 * and packs() read that row back, so each test calls open() first. answerPicker plays the system
 * document picker through the shadowed activity and parses the bytes the app wrote with jxl.
 * freshCompose resets shared Compose state before the compose rule starts, and close() ends the
 * activity after each test.
 */
package net.braletec.app.stocktake

import stubs.StockToolsServer
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import java.io.File
import android.os.Looper
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.Choreographer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Pack tally: a Pack stocktake "Shelf" opened from MainActivity's main screen (or its parent's screen). */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // the dialogs fit whole
class PackTallyTest {
    /** Compose's AndroidUiDispatcher and global snapshot outlive each test: one left mid-dispatch stalls the next start (robolectric#7055, #9043). */
    @get:Rule(order = 0)
    val freshCompose = object : ExternalResource() {
        // Runs before each test's compose rule because of its lower order.
        override fun before() {
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            // Rebinds the dispatcher to the Choreographer of the current main thread.
            ReflectionHelpers.setField(ui, "choreographer", Choreographer.getInstance())
            // Clears both pending-dispatch flags so the dispatcher schedules its next dispatch
            // afresh.
            ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
            ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
            // Delivers pending global snapshot changes so none carry over into this test.
            Snapshot.sendApplyNotifications()
        }
    }

    // Effects resume on the test's main thread (as on a device), not on the Room thread that woke them.
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val dao get() = StockTakeApplication.instance.database.stocktakeDao()
    /**
     * Set by open() through onActivity. answerPicker reads it, so it is valid only after open().
     */
    private lateinit var activity: MainActivity
    /**
     * Null until open() launches the activity, so close() does nothing for a test that never
     * opened one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** A live activity (a dialog's focused field above all) keeps Compose from idling in the next test. */
    @After
    fun close() = scenario?.close() ?: Unit
    /**
     * Key of the Shelf row; it stays 0 until open() stores the row.
     */
    private var id = 0L

    /**
     * Uses substring matching, so a prefix such as Packs: 1  Total (with two spaces) matches the
     * longer header line.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeByFrame(); condition() }
    private fun waitFor(text: String) = until { has(text) }
    /**
     * Waits for exactly this text to appear, then clicks the single node that has it; two matches
     * make the click fail.
     */
    private fun click(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        .also { compose.onNodeWithText(text).performClick() }
    /**
     * Waits for a node with this description, then clicks the first one, since each pack row has
     * its own icons.
     */
    private fun tap(description: String) = until { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        .also { compose.onAllNodesWithContentDescription(description).onFirst().performClick() }
    /**
     * Scrolls first, since a dialog field may be out of view.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * Reads the Shelf row; the !! fails once the row is gone.
     */
    private fun stocktake() = runBlocking { dao.getStocktakeById(id)!! }
    /**
     * The first list the DAO flow emits for Shelf.
     */
    private fun packs() = runBlocking { dao.getPackTalliesByStocktakeId(id).first() }
    /**
     * Every seeded pack has the pack name Pack 6.
     */
    private fun pack(product: String, plu: String, count: Double) =
        PackTally(stocktakeId = id, packName = "Pack 6", productName = product, plu = plu, comment = null, totalCount = count, createdAt = LocalDateTime.now())

    /** Stores "Shelf" (under a Full "Store" with [parentMode] if given) with [products] (name to PLU, count 12) and taps through to it. */
    private fun open(products: List<Pair<String, String>> = emptyList(), parentMode: ExportMode? = null, exported: Boolean = false,
                     subfolder: String = "store", session: Int = 7) {
        runBlocking {
            // A parent Full Store is stored only when parentMode is given, with that export mode,
            // subfolder and session; otherwise parentId stays null.
            val parentId = parentMode?.let {
                dao.insertStocktake(Stocktake(name = "Store", startDateTime = LocalDateTime.now(), isQuickStocktake = false,
                    tallyType = TallyType.FULL, exportMode = it, exportSubfolder = subfolder, serverSessionId = session))
            }
            // tallyCount 2 gives export file names ending in -Shelf-PackTally-2.xls, and exported
            // puts the last export a day back.
            id = dao.insertStocktake(Stocktake(name = "Shelf", startDateTime = LocalDateTime.now(), staffNames = "Ann",
                isQuickStocktake = true, tallyType = TallyType.PACK, parentStocktakeId = parentId, tallyCount = 2,
                exportedDateTime = if (exported) LocalDateTime.now().minusDays(1) else null))
            // Each product becomes one pack with count 12.0.
            products.forEach { (product, plu) -> dao.insertPackTally(pack(product, plu, 12.0)) }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // With a parent, the row is reached through the parent's screen, since child rows stay off
        // the main list.
        if (parentMode != null) { waitFor("Store"); click("Store") }
        waitFor("Shelf"); click("Shelf")
        // The header counts packs, so two products make this wait for Packs: 2  Total.
        waitFor("Packs: ${products.size}  Total")
    }

    /** Types [count] in the open dialog's Count field, then moves the focus on to Comment, as a person would. */
    private fun enterCount(count: String) {
        // Replaces any count already in the field, so edits start clean; clicking Comment then
        // moves the focus off Count.
        compose.onNodeWithText("Count").performScrollTo().performClick().performTextReplacement(count)
        compose.onNodeWithText("Comment").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Answers the CreateDocument picker with a content Uri whose bytes are kept; returns the workbook's first sheet as rows. */
    private fun answerPicker(): List<List<String>> {
        // Waits until the app has started the picker for a result.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // The suggested title is six digits followed by -Shelf-PackTally-2.xls, where the 2 comes
        // from the stored tally count.
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("\\d{6}-Shelf-PackTally-2\\.xls")))
        val uri = Uri.parse("content://picked/shelf.xls")
        val bytes = ByteArrayOutputStream()
        // Writes the app makes to this Uri through the content resolver land in bytes.
        shadowOf(activity.contentResolver).registerOutputStream(uri, bytes)
        // Returns RESULT_OK with the Uri, as a picker would after a choice.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The workbook is parsed only after the app has written something.
        until { bytes.size() > 0 }
        val sheet = Workbook.getWorkbook(bytes.toByteArray().inputStream()).getSheet(0)
        // Each row of the first sheet, as the text of its cells.
        return (0 until sheet.rows).map { r -> sheet.getRow(r).map { it.contents } }
    }

    @Test
    fun addsAPackWhoseCountExpressionShowsItsResultBeforeSaving() {
        open()
        tap("Add pack")
        type("Product Name", "Board"); type("Pack Name", "Pack 6"); type("PLU", "42")
        // 50 × 6 = 300, shown as Result: 300.0 before Add.
        enterCount("50*6")
        assertTrue(has("Result: 300.0"))
        type("Comment", "Top rack")
        click("Add")
        waitFor("Packs: 1  Total")
        assertTrue(has("Comment: Top rack") && has("300.0"))
        val saved = packs().single()
        assertEquals(listOf("Board", "Pack 6", "42", "Top rack"), listOf(saved.productName, saved.packName, saved.plu, saved.comment))
        assertEquals(300.0, saved.totalCount, 0.0)
    }

    @Test
    fun editsCopiesAndDeletesAPack() {
        open(listOf("Board" to "42"))
        tap("Edit pack")
        waitFor("Edit Pack")
        // 2 × 2.5 × 3 = 15.0, which replaces the seeded 12.0.
        enterCount("2*2.5*3")
        assertTrue(has("Result: 15.0"))
        click("Update")
        until { packs().single().totalCount == 15.0 && has("Total: 15.0") } // Copy copies the pack as shown

        tap("Copy pack")
        waitFor("Packs: 2  Total")
        // The copy carries the updated count, so both packs hold 15.0.
        assertEquals(listOf(15.0, 15.0), packs().map { it.totalCount })

        tap("Delete pack")
        waitFor("Are you sure you want to delete this pack?")
        click("Delete")
        waitFor("Packs: 1  Total")
        assertEquals(1, packs().size)
    }

    @Test
    fun editsTheNameAndDetailsAndMarksAnExportedTallyOnce() {
        // exported puts the last export a day back, so this edit comes after it.
        open(listOf("Board" to "42"), exported = true)
        tap("Edit Details")
        compose.onNodeWithText("Name").performTextReplacement("Back shelf")
        compose.onNodeWithText("Location").performTextInput("Aisle 3")
        click("Update")
        until { stocktake().name == "Back shelf" }
        compose.waitForIdle()
        assertEquals("Aisle 3", stocktake().location)
        // Editing after an export sets needsReExport.
        assertTrue(stocktake().needsReExport)
        // A second edit keeps the flag without a second toast.
        tap("Copy pack")
        waitFor("Packs: 2  Total")
        tap("Delete pack"); click("Delete")
        waitFor("Packs: 1  Total")
        assertTrue(stocktake().needsReExport)
        // Three edits in all, yet the toast was shown only once.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Marked for re-export", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportsLocallyInTheSettingsPackStyleAndFolderAndRecordsTheTime() {
        val folder = "content://com.android.externalstorage.documents/tree/primary%3AExports"
        // commit writes synchronously, so the screen opened next reads the per-stock style and the
        // custom folder.
        StockTakeApplication.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("pack_export_style", "PER_STOCK")
            .putString("export_location_mode", "USE_CUSTOM_FOLDER").putString("default_export_location_uri", folder).commit()
        open(listOf("Board" to "42", "Rail" to "77"))
        tap("Export")
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(Uri.parse("$folder/document/primary%3AExports"), // the folder's document, not its tree
            shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        val rows = answerPicker()
        // In the per-stock style, each product's block has a row that starts with PLU: and its
        // code.
        assertTrue(rows.any { it.firstOrNull() == "PLU: 42" } && rows.any { it.firstOrNull() == "PLU: 77" })
        until { stocktake().exportedDateTime != null }
        assertTrue(stocktake().exportedDateTime!!.isAfter(LocalDateTime.now().minusMinutes(1)))
        // Export alone records the time but leaves the stocktake open.
        assertNull(stocktake().endDateTime)
    }

    @Test
    fun exportAndCompleteRecordsBothAndGoesBackToMain() {
        open(listOf("Board" to "42"))
        tap("Export and Complete")
        val rows = answerPicker()
        // With no pack style set, a row reads product, pack name, PLU, an empty comment and the
        // count.
        assertTrue(rows.any { it.take(5) == listOf("Board", "Pack 6", "42", "", "12.0") })
        until { stocktake().endDateTime != null && stocktake().exportedDateTime != null }
        compose.waitForIdle()
        assertTrue(stocktake().endDateTime != null && stocktake().exportedDateTime != null)
        // Back on the main screen, recognised by its New Stocktake button.
        until { compose.onAllNodesWithContentDescription("New Stocktake").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun exportsToTheParentsShare() {
        val folder = "PackTallyTest-${System.nanoTime()}"
        // Made writable for every user, so the samba account can create files in it.
        File("/tmp/stocktake-share/$folder").apply { mkdirs(); setWritable(true, false) }
        SettingsViewModel(StockTakeApplication.instance).onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "")
        // Runs the settings save posted to the main looper before the activity reads it.
        shadowOf(Looper.getMainLooper()).idle()
        // The parent's SMB_DEFAULT mode and its subfolder send the export to that folder on the
        // share.
        open(listOf("Board" to "42"), ExportMode.SMB_DEFAULT, subfolder = folder)
        tap("Export (long press for manual save)")
        until { stocktake().exportedDateTime != null }
        // Exactly one file, named like a manual export's suggested title.
        val file = File("/tmp/stocktake-share/$folder").listFiles()!!.single()
        assertTrue(file.name, file.name.endsWith("-Shelf-PackTally-2.xls"))
    }

    @Test
    fun uploadsToTheParentsStockToolsSession() {
        val server = StockToolsServer("key-1").start()
        try {
            val session = server.addSession("Store", "Yard")
            SettingsViewModel(StockTakeApplication.instance).onStockToolsConfigChange(server.baseUrl + "/", "key-1")
            // Runs the posted save before open() launches the activity.
            shadowOf(Looper.getMainLooper()).idle()
            // The parent links Shelf to the session added on the server.
            open(listOf("Rail" to "77"), ExportMode.STOCK_TOOLS, session = session)
            tap("Export (long press for manual save)")
            until { stocktake().exportedDateTime != null }
            val line = server.sessions.single { it.id == session }.tallies.values.single().getJSONArray("lines").getJSONObject(0)
            // The uploaded line carries the pack's PLU, its pack name and the count of 12.0.
            assertEquals(listOf("77", "Pack 6", "12.0"), listOf(line.getString("plu"), line.getString("pack_name"), line.getDouble("quantity").toString()))
        } finally {
            server.stop()
        }
    }

    @Test
    fun completeGoesBackToTheParent() {
        open(listOf("Board" to "42"), parentMode = ExportMode.MANUAL)
        // With a parent, completing returns to the parent's screen, not to the main list.
        tap("Complete Tally")
        until { stocktake().endDateTime != null }
        waitFor("Full Stocktake — Store")
    }

    @Test
    fun countsMustBeNumbersOrProductsOfNumbers() {
        open()
        tap("Add pack")
        type("Product Name", "Board"); type("Pack Name", "Pack 6"); type("PLU", "42")
        // Valid inputs and their results: 7 gives 7.0 and 0.5*4 gives 2.0. A trailing or leading
        // *, letters, or an x used as the operator give no Result line.
        mapOf("7" to "7.0", "0.5*4" to "2.0", "16*" to null, "*2" to null, "abc" to null, "2x3" to null).forEach { (input, result) ->
            enterCount(input)
            // The input is used as the assertion message, naming the case that failed.
            assertTrue(input, if (result == null) !has("Result: ") else has("Result: $result"))
        }
        // The field still holds 2x3, so Add shows the error dialog and nothing is saved.
        click("Add")
        waitFor("Counts must be valid numbers")
        click("OK")
        until { !has("Counts must be valid numbers") }
        assertEquals(emptyList<PackTally>(), packs())
    }
}
