/*
 * Implements StocktakeDao by running SQL on the shared RoomDatabase. Whole-row insert, update and
 * delete for stocktakes and pack tallies go through two EntityStatements helpers, while queries,
 * counts and single-field updates call db.select, db.observe and db.write directly. Each result
 * row becomes an entity through stocktake or packTally, which read columns by name. Methods
 * returning Flow hand db.observe the tables they read; suspend methods read once. The scan, length
 * and count totals reach into tables written by TallyDao_Impl, joining through tallies to find the
 * stocktake.
 */
package net.braletec.app.stocktake.data.database.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import net.braletec.app.stocktake.data.database.entities.ExportMode
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType

/**
 * StocktakeDao as Room would generate it; built by AppDatabase_Impl.
 */
class StocktakeDao_Impl(private val db: RoomDatabase) : StocktakeDao {
    /**
     * Column names for the stocktakes table, with id as the key column and marked autoId.
     */
    private val stocktakes = EntityStatements<Stocktake>(
        db, "stocktakes",
        listOf("id", "name", "startDateTime", "endDateTime", "staffNames", "location", "comment", "isQuickStocktake",
            "tallyType", "plu", "parentStocktakeId", "exportedDateTime", "tallyCount", "exportMode", "exportSubfolder",
            "needsReExport", "serverSessionId"),
        listOf("id"), autoId = true,
    ) {
        // Values are listed in the same order as the column names above, so a new column must be
        // added at the same position in both lists.
        listOf(it.id, it.name, it.startDateTime, it.endDateTime, it.staffNames, it.location, it.comment, it.isQuickStocktake,
            it.tallyType, it.plu, it.parentStocktakeId, it.exportedDateTime, it.tallyCount, it.exportMode, it.exportSubfolder,
            it.needsReExport, it.serverSessionId)
    }
    /**
     * Pack tallies belong to a stocktake directly through stocktakeId, not through a row in
     * tallies.
     */
    private val packTallies = EntityStatements<PackTally>(
        db, "pack_tallies", listOf("id", "stocktakeId", "packName", "productName", "plu", "comment", "totalCount", "createdAt"),
        listOf("id"), autoId = true,
    ) { listOf(it.id, it.stocktakeId, it.packName, it.productName, it.plu, it.comment, it.totalCount, it.createdAt) }

    /**
     * Booleans come back as integers and are read as true when non-zero. tallyType and exportMode
     * are stored by enum name, so valueOf throws on a name the enum no longer has. serverSessionId
     * is read as a Long and narrowed to Int.
     */
    private fun stocktake(c: Cursor) = Stocktake(
        id = c.long("id"),
        name = c.string("name"),
        startDateTime = c.dateTime("startDateTime")!!,
        endDateTime = c.dateTime("endDateTime"),
        staffNames = c.stringOrNull("staffNames"),
        location = c.stringOrNull("location"),
        comment = c.stringOrNull("comment"),
        isQuickStocktake = c.int("isQuickStocktake") != 0,
        tallyType = TallyType.valueOf(c.string("tallyType")),
        plu = c.stringOrNull("plu"),
        parentStocktakeId = c.longOrNull("parentStocktakeId"),
        exportedDateTime = c.dateTime("exportedDateTime"),
        tallyCount = c.int("tallyCount"),
        exportMode = ExportMode.valueOf(c.string("exportMode")),
        exportSubfolder = c.stringOrNull("exportSubfolder"),
        needsReExport = c.int("needsReExport") != 0,
        serverSessionId = c.longOrNull("serverSessionId")?.toInt(),
    )

    /**
     * createdAt must be non-null, as must the text columns read with string rather than
     * stringOrNull.
     */
    private fun packTally(c: Cursor) = PackTally(
        id = c.long("id"),
        stocktakeId = c.long("stocktakeId"),
        packName = c.string("packName"),
        productName = c.string("productName"),
        plu = c.string("plu"),
        comment = c.stringOrNull("comment"),
        totalCount = c.double("totalCount"),
        createdAt = c.dateTime("createdAt")!!,
    )

    /**
     * Only rows with no parent are returned, so child stocktakes appear only through
     * getChildStocktakes.
     */
    override fun getTopLevelStocktakes(): Flow<List<Stocktake>> = db.observe(
        arrayOf("stocktakes"), "SELECT * FROM stocktakes WHERE parentStocktakeId IS NULL ORDER BY startDateTime DESC",
    ) { it.list(::stocktake) }

    override fun getAllStocktakes(): Flow<List<Stocktake>> =
        db.observe(arrayOf("stocktakes"), "SELECT * FROM stocktakes") { it.list(::stocktake) }

    /**
     * A parentId with no children gives an empty list, not null.
     */
    override fun getChildStocktakes(parentId: Long): Flow<List<Stocktake>> = db.observe(
        arrayOf("stocktakes"), "SELECT * FROM stocktakes WHERE parentStocktakeId = ? ORDER BY startDateTime DESC", parentId,
    ) { it.list(::stocktake) }

    /**
     * COUNT always yields one row; the fallback to 0 covers a null read from it.
     */
    override suspend fun getChildCount(parentId: Long): Int =
        db.select("SELECT COUNT(*) FROM stocktakes WHERE parentStocktakeId = ?", parentId) { it.intOrNull() ?: 0 }

    /**
     * If the child has no parent, the subquery yields NULL, and "id = NULL" matches nothing, so
     * the result is null.
     */
    override suspend fun getParentStocktake(childId: Long): Stocktake? = db.select(
        "SELECT * FROM stocktakes WHERE id = (SELECT parentStocktakeId FROM stocktakes WHERE id = ?)", childId,
    ) { it.first(::stocktake) }

    /**
     * Both bounds are inclusive, so a stocktake starting exactly at endOfDay is included.
     */
    override suspend fun getStocktakesForDateRange(startOfDay: LocalDateTime, endOfDay: LocalDateTime): List<Stocktake> = db.select(
        "SELECT * FROM stocktakes WHERE startDateTime >= ? AND startDateTime <= ? ORDER BY startDateTime", startOfDay, endOfDay,
    ) { it.list(::stocktake) }

    override suspend fun getStocktakeById(id: Long): Stocktake? =
        db.select("SELECT * FROM stocktakes WHERE id = ?", id) { it.first(::stocktake) }

    override suspend fun insertStocktake(stocktake: Stocktake): Long = stocktakes.insert(stocktake)

    override suspend fun updateStocktake(stocktake: Stocktake) = stocktakes.update(stocktake)

    override suspend fun deleteStocktake(stocktake: Stocktake) = stocktakes.delete(stocktake)

    override suspend fun updateTallyCount(id: Long, tallyCount: Int) =
        db.write("UPDATE stocktakes SET tallyCount = ? WHERE id = ?", tallyCount, id)

    /**
     * MAX over no matching rows is NULL, which is why the result is nullable.
     */
    override suspend fun getMaxTallyCountForDateRange(startOfDay: LocalDateTime, endOfDay: LocalDateTime): Int? = db.select(
        "SELECT MAX(tallyCount) FROM stocktakes WHERE startDateTime >= ? AND startDateTime <= ?", startOfDay, endOfDay,
    ) { it.intOrNull() }

    override suspend fun updateStocktakeExportedDateTime(id: Long, exportedDateTime: LocalDateTime) =
        db.write("UPDATE stocktakes SET exportedDateTime = ? WHERE id = ?", exportedDateTime, id)

    /**
     * The Long goes into the column as given, with no conversion, so it must be in the same
     * epoch-millisecond unit the other date columns hold.
     */
    override suspend fun updateStocktakeEndDateTime(id: Long, endDateTime: Long) =
        db.write("UPDATE stocktakes SET endDateTime = ? WHERE id = ?", endDateTime, id)

    override suspend fun insertPackTally(packTally: PackTally): Long = packTallies.insert(packTally)

    override suspend fun updatePackTally(packTally: PackTally) = packTallies.update(packTally)

    override suspend fun deletePackTally(packTally: PackTally) = packTallies.delete(packTally)

    /**
     * Newest pack lines come first.
     */
    override fun getPackTalliesByStocktakeId(stocktakeId: Long): Flow<List<PackTally>> = db.observe(
        arrayOf("pack_tallies"), "SELECT * FROM pack_tallies WHERE stocktakeId = ? ORDER BY createdAt DESC", stocktakeId,
    ) { it.list(::packTally) }

    override suspend fun getPackCount(stocktakeId: Long): Int =
        db.select("SELECT COUNT(*) FROM pack_tallies WHERE stocktakeId = ?", stocktakeId) { it.intOrNull() ?: 0 }

    /**
     * Counts distinct PLUs across every tally of the stocktake. For example, two tallies that both
     * scanned PLU A, plus one that scanned B, give 2. NULL PLUs are not counted by COUNT DISTINCT.
     */
    override suspend fun getScanLineCount(stocktakeId: Long): Int = db.select(
        "SELECT COUNT(DISTINCT ts.plu) FROM scan_tallies ts INNER JOIN tallies t ON ts.tallyId = t.id WHERE t.stocktakeId = ?", stocktakeId,
    ) { it.intOrNull() ?: 0 }

    /**
     * SUM over no scan rows is NULL, so a stocktake with nothing scanned returns null rather than
     * 0.
     */
    override suspend fun getTotalScanCount(stocktakeId: Long): Int? = db.select(
        "SELECT SUM(ts.count) FROM scan_tallies ts INNER JOIN tallies t ON ts.tallyId = t.id WHERE t.stocktakeId = ?", stocktakeId,
    ) { it.intOrNull() }

    /**
     * Each row adds length times count. Rows (2.4, 3) and (3.6, 2) give 7.2 + 7.2 = 14.4. The
     * aggregate always returns one row; 0.0 is used only if the cursor has none.
     */
    override suspend fun getTotalLength(stocktakeId: Long): Double = db.select(
        "SELECT SUM(length * count) FROM length_tallies JOIN tallies ON length_tallies.tallyId = tallies.id WHERE tallies.stocktakeId = ?", stocktakeId,
    ) { if (it.moveToFirst()) it.getDouble(0) else 0.0 }

    /**
     * Unlike getTotalScanCount, no rows give 0 here instead of null.
     */
    override suspend fun getTotalCount(stocktakeId: Long): Int = db.select(
        "SELECT SUM(ct.count) FROM count_tallies ct INNER JOIN tallies t ON ct.tallyId = t.id WHERE t.stocktakeId = ?", stocktakeId,
    ) { it.intOrNull() ?: 0 }

    /**
     * Only the empty string counts as blank here. A NULL plu does not match.
     */
    override suspend fun countPackLinesWithBlankPlu(stocktakeId: Long): Int = db.select(
        "SELECT COUNT(*) FROM pack_tallies WHERE stocktakeId = ? AND plu = ''", stocktakeId,
    ) { it.intOrNull() ?: 0 }

    /**
     * Scan lines count as blank when the PLU is NULL or the empty string.
     */
    override suspend fun countScanLinesWithBlankPlu(stocktakeId: Long): Int = db.select(
        "SELECT COUNT(*) FROM scan_tallies ts INNER JOIN tallies t ON ts.tallyId = t.id WHERE t.stocktakeId = ? AND (ts.plu IS NULL OR ts.plu = '')", stocktakeId,
    ) { it.intOrNull() ?: 0 }

    companion object {
        /** Converters is not a provided type converter, so none need be handed in. */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
