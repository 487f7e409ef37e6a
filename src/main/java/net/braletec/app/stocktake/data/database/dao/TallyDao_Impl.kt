/*
 * Implements TallyDao with raw SQL on the shared RoomDatabase. A tally row lives in the tallies
 * table, and its counted data lives in length_tallies, count_tallies or scan_tallies, linked by
 * tallyId. Whole-row writes go through one EntityStatements per table. Reads map columns by name,
 * and the tally list is exposed as a Flow. Callers insert the tally first, because insertTally
 * returns the id that the child rows then carry as their tallyId.
 */
package net.braletec.app.stocktake.data.database.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Tally

/**
 * TallyDao as Room would generate it; built by AppDatabase_Impl.
 */
class TallyDao_Impl(private val db: RoomDatabase) : TallyDao {
    /**
     * Values follow the column order given just before them, so the two lists must change
     * together.
     */
    private val tallies = EntityStatements<Tally>(
        db, "tallies",
        listOf("id", "stocktakeId", "name", "location", "staffNames", "startDateTime", "endDateTime", "comment", "plu"),
        listOf("id"), autoId = true,
    ) { listOf(it.id, it.stocktakeId, it.name, it.location, it.staffNames, it.startDateTime, it.endDateTime, it.comment, it.plu) }
    /**
     * Keyed on tallyId and length together, with no generated id.
     */
    private val lengthTallies = EntityStatements<LengthTally>(
        db, "length_tallies", listOf("tallyId", "length", "count"), listOf("tallyId", "length"), autoId = false,
    ) { listOf(it.tallyId, it.length, it.count) }
    /**
     * Keyed on tallyId alone.
     */
    private val countTallies = EntityStatements<CountTally>(
        db, "count_tallies", listOf("tallyId", "count"), listOf("tallyId"), autoId = false,
    ) { listOf(it.tallyId, it.count) }
    /**
     * Keyed on tallyId and plu together; createdAt is written but not part of the key.
     */
    private val scanTallies = EntityStatements<ScanTally>(
        db, "scan_tallies", listOf("tallyId", "plu", "count", "createdAt"), listOf("tallyId", "plu"), autoId = false,
    ) { listOf(it.tallyId, it.plu, it.count, it.createdAt) }

    /**
     * staffNames and startDateTime are read as non-null, so rows missing them fail here. location,
     * endDateTime, comment and plu may be null.
     */
    private fun tally(c: Cursor) = Tally(
        id = c.long("id"),
        stocktakeId = c.long("stocktakeId"),
        name = c.string("name"),
        location = c.stringOrNull("location"),
        staffNames = c.string("staffNames"),
        startDateTime = c.dateTime("startDateTime")!!,
        endDateTime = c.dateTime("endDateTime"),
        comment = c.stringOrNull("comment"),
        plu = c.stringOrNull("plu"),
    )

    /**
     * Tallies come back oldest first, the reverse of the stocktake lists.
     */
    override fun getTalliesByStocktakeId(stocktakeId: Long): Flow<List<Tally>> = db.observe(
        arrayOf("tallies"), "SELECT * FROM tallies WHERE stocktakeId = ? ORDER BY startDateTime ASC", stocktakeId,
    ) { it.list(::tally) }

    /**
     * Rows come back in whatever order SQLite returns them; no ORDER BY is given.
     */
    override suspend fun getLengthTalliesByTallyId(tallyId: Long): List<LengthTally> =
        db.select("SELECT * FROM length_tallies WHERE tallyId = ?", tallyId) {
            it.list { c -> LengthTally(c.long("tallyId"), c.double("length"), c.int("count")) }
        }

    /**
     * Returns the first matching row, or null when the tally has no count row yet.
     */
    override suspend fun getCountTallyByTallyId(tallyId: Long): CountTally? =
        db.select("SELECT * FROM count_tallies WHERE tallyId = ?", tallyId) {
            it.first { c -> CountTally(c.long("tallyId"), c.int("count")) }
        }

    /**
     * Scan rows are sorted by PLU text, so "10" sorts before "9".
     */
    override suspend fun getScanTalliesByTallyId(tallyId: Long): List<ScanTally> =
        db.select("SELECT * FROM scan_tallies WHERE tallyId = ? ORDER BY plu ASC", tallyId) {
            it.list { c -> ScanTally(c.long("tallyId"), c.string("plu"), c.int("count"), c.dateTime("createdAt")!!) }
        }

    /**
     * Returns the new row id, which callers need as tallyId for the length, count or scan rows.
     */
    override suspend fun insertTally(tally: Tally): Long = tallies.insert(tally)

    /**
     * The block body drops whatever insert returns, since these tables have no generated id to
     * hand back.
     */
    override suspend fun insertLengthTally(lengthTally: LengthTally) { lengthTallies.insert(lengthTally) }

    override suspend fun insertCountTally(countTally: CountTally) { countTallies.insert(countTally) }

    override suspend fun insertScanTally(scanTally: ScanTally) { scanTallies.insert(scanTally) }

    override suspend fun updateTally(tally: Tally) = tallies.update(tally)

    override suspend fun updateLengthTally(lengthTally: LengthTally) = lengthTallies.update(lengthTally)

    override suspend fun updateCountTally(countTally: CountTally) = countTallies.update(countTally)

    override suspend fun updateScanTally(scanTally: ScanTally) = scanTallies.update(scanTally)

    override suspend fun deleteTally(tally: Tally) = tallies.delete(tally)

    override suspend fun deleteLengthTally(lengthTally: LengthTally) = lengthTallies.delete(lengthTally)

    /**
     * The length is matched by SQL equality, so the value passed must equal the stored one
     * exactly.
     */
    override suspend fun deleteLengthTallyByKey(tallyId: Long, length: Double) =
        db.write("DELETE FROM length_tallies WHERE tallyId = ? AND length = ?", tallyId, length)

    override suspend fun deleteScanTally(scanTally: ScanTally) = scanTallies.delete(scanTally)

    companion object {
        /** Converters is not a provided type converter, so none need be handed in. */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
