/*
 * Exercises the app's Room database through the stocktake and tally DAOs. Small suspend helpers
 * run inside runBlocking to insert stocktakes, tally headers and pack rows, and the queries'
 * answers are checked against them. The tests cover list order and parent links, totals for each
 * tally kind, a single day's range with its highest tally number, and deletes that cascade from a
 * parent down to every row below it. Names, start times and parents are set per test so the rows
 * can be told apart in the results.
 */
package net.braletec.app.stocktake

import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own Room database (schema of AppDatabase_Impl) through the DAOs that the screens use. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val db = StockTakeApplication.instance.database
    private val stocktakes = db.stocktakeDao()
    private val tallies = db.tallyDao()
    /**
     * A fixed start time, so ordering and day-range assertions never depend on the clock.
     */
    private val day = LocalDateTime.of(2026, 3, 4, 9, 30)

    /**
     * Inserts a quick stocktake and returns its new id. tallyCount feeds the highest-tally-number
     * query.
     */
    private suspend fun stocktake(name: String, type: TallyType, at: LocalDateTime = day, parent: Long? = null, tallyCount: Int = 0) =
        stocktakes.insertStocktake(
            Stocktake(name = name, startDateTime = at, isQuickStocktake = true, tallyType = type,
                parentStocktakeId = parent, tallyCount = tallyCount)
        )

    /**
     * Inserts a tally header and returns its id, which the CountTally, LengthTally and ScanTally
     * rows below reference.
     */
    private suspend fun tally(stocktakeId: Long) =
        tallies.insertTally(Tally(stocktakeId = stocktakeId, name = "T", location = null, staffNames = "Ann", startDateTime = day))

    /**
     * Pack rows refer to the stocktake id directly rather than to a tally.
     */
    private fun pack(stocktakeId: Long, plu: String, total: Double) =
        PackTally(stocktakeId = stocktakeId, packName = "Pack", productName = "Board", plu = plu, comment = null,
            totalCount = total, createdAt = day)

    @Test
    fun listsTopLevelNewestFirstAndChildrenUnderTheirParent() = runBlocking {
        val older = stocktake("Older", TallyType.COUNT, day.minusDays(1))
        val full = stocktake("Full", TallyType.FULL)
        val child = stocktake("Child", TallyType.PACK, parent = full)
        stocktake("Child 2", TallyType.SCAN, day.plusHours(1), parent = full)

        // The top level leaves out children and sorts newest start first: Full, at the fixed time,
        // comes before Older, a day earlier. Children sort the same way, so Child 2, an hour
        // later, comes first.
        assertEquals(listOf("Full", "Older"), stocktakes.getTopLevelStocktakes().first().map { it.name })
        assertEquals(listOf("Child 2", "Child"), stocktakes.getChildStocktakes(full).first().map { it.name })
        assertEquals(2, stocktakes.getChildCount(full))
        assertEquals("Full", stocktakes.getParentStocktake(child)?.name)
        // A stocktake without a parent returns null.
        assertNull(stocktakes.getParentStocktake(older))
        assertEquals(day.minusDays(1), stocktakes.getStocktakeById(older)?.startDateTime)
    }

    @Test
    fun totalsPerTallyType() = runBlocking {
        val count = stocktake("Count", TallyType.COUNT)
        val countTally = tally(count)
        tallies.insertCountTally(CountTally(countTally, 12))
        // A pack row beside it must not leak into the Count total.
        stocktakes.insertPackTally(pack(count, "111", 300.0))
        // Only the CountTally value is counted: 12, not 12 + 300.
        assertEquals(12, stocktakes.getTotalCount(count))

        val length = stocktake("Length", TallyType.LENGTH)
        val lengthTally = tally(length)
        tallies.insertLengthTally(LengthTally(lengthTally, 2.4, 3))
        tallies.insertLengthTally(LengthTally(lengthTally, 6.0, 2))
        // The total is length times count: 2.4 × 3 + 6.0 × 2 = 7.2 + 12.0 = 19.2. A tolerance is
        // used because these are doubles.
        assertEquals(19.2, stocktakes.getTotalLength(length), 1e-9)

        val scan = stocktake("Scan", TallyType.SCAN)
        val scanTally = tally(scan)
        tallies.insertScanTally(ScanTally(scanTally, "12345", 2))
        tallies.insertScanTally(ScanTally(scanTally, "12345", 5)) // one row per PLU: replaced
        tallies.insertScanTally(ScanTally(scanTally, "", 1))
        // After the replace, the rows are 12345 × 5 and a blank PLU × 1. That gives a total of 6,
        // two lines, and one line with a blank PLU.
        assertEquals(6, stocktakes.getTotalScanCount(scan))
        assertEquals(2, stocktakes.getScanLineCount(scan))
        assertEquals(1, stocktakes.countScanLinesWithBlankPlu(scan))

        val packs = stocktake("Pack", TallyType.PACK)
        stocktakes.insertPackTally(pack(packs, "", 2.5))
        stocktakes.insertPackTally(pack(packs, "222", 4.0))
        // Two pack lines, one of them with a blank PLU.
        assertEquals(2, stocktakes.getPackCount(packs))
        assertEquals(1, stocktakes.countPackLinesWithBlankPlu(packs))

        // A stocktake without any scan rows gives null rather than 0.
        assertNull(stocktakes.getTotalScanCount(packs))
    }

    @Test
    fun dayRangeAndTallyNumbers() = runBlocking {
        stocktake("Yesterday", TallyType.COUNT, day.minusDays(1), tallyCount = 9)
        stocktake("Morning", TallyType.COUNT, day, tallyCount = 1)
        stocktake("Noon", TallyType.PACK, day.withHour(12), tallyCount = 2)
        // The day runs from midnight to one nanosecond before the next midnight.
        val start = day.toLocalDate().atStartOfDay()
        val end = start.plusDays(1).minusNanos(1)

        // Yesterday falls outside the range; Morning and Noon come back oldest first.
        assertEquals(listOf("Morning", "Noon"), stocktakes.getStocktakesForDateRange(start, end).map { it.name })
        // The highest tallyCount within the day is max(1, 2) = 2. A day with no stocktakes gives
        // null.
        assertEquals(2, stocktakes.getMaxTallyCountForDateRange(start, end))
        assertNull(stocktakes.getMaxTallyCountForDateRange(start.plusDays(5), end.plusDays(5)))
    }

    @Test
    fun deletingAStocktakeCascadesToChildrenTalliesAndRows() = runBlocking {
        val full = stocktake("Full", TallyType.FULL)
        val child = stocktake("Child", TallyType.COUNT, parent = full)
        val childTally = tally(child)
        tallies.insertCountTally(CountTally(childTally, 4))
        tallies.insertLengthTally(LengthTally(childTally, 1.8, 1))
        tallies.insertScanTally(ScanTally(childTally, "54321", 1))
        stocktakes.insertPackTally(pack(child, "333", 1.0))

        // Only the parent is deleted. Its child, the child's tally, the count, length and scan
        // rows and the pack rows all go with it.
        stocktakes.deleteStocktake(stocktakes.getStocktakeById(full)!!)

        assertNull(stocktakes.getStocktakeById(child))
        assertEquals(emptyList<Tally>(), tallies.getTalliesByStocktakeId(child).first())
        assertNull(tallies.getCountTallyByTallyId(childTally))
        assertEquals(0, tallies.getLengthTalliesByTallyId(childTally).size)
        assertEquals(0, tallies.getScanTalliesByTallyId(childTally).size)
        assertEquals(0, stocktakes.getPackCount(child))
    }
}
