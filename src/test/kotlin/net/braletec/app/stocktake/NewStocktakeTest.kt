package net.braletec.app.stocktake

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.time.LocalDateTime
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** New stocktake screen (issue 4), reached from MainActivity's new button and type dialog. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class NewStocktakeTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val dao get() = StockTakeApplication.instance.database.stocktakeDao()
    private val labels = mapOf(
        TallyType.COUNT to "Count Tally", TallyType.LENGTH to "Length Tally", TallyType.PACK to "Pack Tally",
        TallyType.SCAN to "Scan Tally", TallyType.FULL to "Full Stocktake"
    )

    private fun stocktakes() = runBlocking { dao.getAllStocktakes().first() }
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Main screen's new button, then the type's button in the dialog. */
    private fun openNew(type: TallyType) {
        compose.onNodeWithContentDescription("New Stocktake").performClick()
        compose.onNodeWithText(labels.getValue(type)).performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
    private fun startStocktake() = compose.onNodeWithContentDescription("Start Stocktake").performClick()

    @Test
    fun createsEachTypeWithTheDaysTallyNumberAndOpensItsScreen() {
        TallyType.entries.forEachIndexed { index, tallyType ->
            start().use {
                openNew(tallyType)
                val name = "Take ${tallyType.name}"
                type("Name", name); type("Location", "Aisle 3"); type("Staff Names", "Ann")
                val hasPlu = tallyType == TallyType.COUNT || tallyType == TallyType.LENGTH
                if (hasPlu) type("PLU", "1234")
                type("Comment (optional)", "note")
                if (tallyType == TallyType.FULL) compose.onNodeWithText("Normal Save Mode").performClick()
                startStocktake()
                compose.waitUntil("row of $tallyType", 10_000) { stocktakes().size == index + 1 }
                val row = stocktakes().single { it.name == name }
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
            compose.onNodeWithContentDescription("Start Stocktake").assertIsNotEnabled()
            type("Name", "   ")
            compose.onNodeWithContentDescription("Start Stocktake").assertIsNotEnabled()
            assertTrue(stocktakes().isEmpty())
        }
    }

    @Test
    fun createsAChildOfAFullStocktake() {
        val parentId = runBlocking {
            dao.insertStocktake(Stocktake(name = "Store", startDateTime = LocalDateTime.now(), staffNames = "Bo",
                isQuickStocktake = false, tallyType = TallyType.FULL, tallyCount = 1))
        }
        start().use {
            waitForText("Store")
            compose.onNodeWithText("Store").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Add").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Add").performClick()
            compose.onNodeWithText("Count Tally").performClick()
            waitForText("Bo") // the parent's staff names are offered
            type("Name", "Shelf")
            startStocktake()
            compose.waitUntil(10_000) { stocktakes().any { it.name == "Shelf" } }
            assertEquals(parentId, stocktakes().single { it.name == "Shelf" }.parentStocktakeId)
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
            assertEquals(message, clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertTrue(stocktakes().isEmpty())
        }
    }
}
