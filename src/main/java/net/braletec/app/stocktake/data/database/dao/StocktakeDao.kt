/*
 * Stores and reads stocktakes and their pack lines, and works out totals over the tally tables
 * that hang off each stocktake. Stocktakes form a tree through parentStocktakeId, where a NULL
 * parent marks a top-level one. Flow queries emit again whenever their tables change, while
 * suspend queries return a single snapshot. Totals reach the child tally tables by joining through
 * tallies.stocktakeId.
 */
package net.braletec.app.stocktake.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.Stocktake

@Dao
interface StocktakeDao {
    /**
     * Only stocktakes with a NULL parent, newest start first.
     */
    @Query("SELECT * FROM stocktakes WHERE parentStocktakeId IS NULL ORDER BY startDateTime DESC")
    fun getTopLevelStocktakes(): Flow<List<Stocktake>>

    /**
     * Returns rows in no set order.
     */
    @Query("SELECT * FROM stocktakes")
    fun getAllStocktakes(): Flow<List<Stocktake>>

    @Query("SELECT * FROM stocktakes WHERE parentStocktakeId = :parentId ORDER BY startDateTime DESC")
    fun getChildStocktakes(parentId: Long): Flow<List<Stocktake>>

    /**
     * Counts direct children only, so grandchildren are not included.
     */
    @Query("SELECT COUNT(*) FROM stocktakes WHERE parentStocktakeId = :parentId")
    suspend fun getChildCount(parentId: Long): Int

    /**
     * The subquery finds the child's parent id. The result is null when the child is missing or
     * has a NULL parent, because id = NULL matches no row.
     */
    @Query("SELECT * FROM stocktakes WHERE id = (SELECT parentStocktakeId FROM stocktakes WHERE id = :childId)")
    suspend fun getParentStocktake(childId: Long): Stocktake?

    @Query("SELECT * FROM stocktakes WHERE startDateTime >= :startOfDay AND startDateTime <= :endOfDay ORDER BY startDateTime")
    suspend fun getStocktakesForDateRange(
        startOfDay: LocalDateTime,
        endOfDay: LocalDateTime
    ): List<Stocktake>

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM stocktakes WHERE id = :id")
    suspend fun getStocktakeById(id: Long): Stocktake?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStocktake(stocktake: Stocktake): Long

    /**
     * Matches on the primary key, and a missing row is left unchanged.
     */
    @Update
    suspend fun updateStocktake(stocktake: Stocktake)

    @Delete
    suspend fun deleteStocktake(stocktake: Stocktake)

    /**
     * Writes this one column in place and leaves every other field as stored.
     */
    @Query("UPDATE stocktakes SET tallyCount = :tallyCount WHERE id = :id")
    suspend fun updateTallyCount(id: Long, tallyCount: Int)

    /**
     * Both bounds are inclusive. MAX over no rows gives NULL, so the result is nullable.
     */
    @Query("SELECT MAX(tallyCount) FROM stocktakes WHERE startDateTime >= :startOfDay AND startDateTime <= :endOfDay")
    suspend fun getMaxTallyCountForDateRange(startOfDay: LocalDateTime, endOfDay: LocalDateTime): Int?

    @Query("UPDATE stocktakes SET exportedDateTime = :exportedDateTime WHERE id = :id")
    suspend fun updateStocktakeExportedDateTime(id: Long, exportedDateTime: LocalDateTime)

    @Query("UPDATE stocktakes SET endDateTime = :endDateTime WHERE id = :id")
    suspend fun updateStocktakeEndDateTime(id: Long, endDateTime: Long)

    // PackTally queries

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPackTally(packTally: PackTally): Long

    @Update
    suspend fun updatePackTally(packTally: PackTally)

    @Delete
    suspend fun deletePackTally(packTally: PackTally)

    /**
     * Newest first by createdAt.
     */
    @Query("SELECT * FROM pack_tallies WHERE stocktakeId = :stocktakeId ORDER BY createdAt DESC")
    fun getPackTalliesByStocktakeId(stocktakeId: Long): Flow<List<PackTally>>

    @Query("SELECT COUNT(*) FROM pack_tallies WHERE stocktakeId = :stocktakeId")
    suspend fun getPackCount(stocktakeId: Long): Int

    /**
     * Counts PLUs once across every tally of the stocktake. For example, PLU A in tallies 1 and 2
     * plus PLU B in tally 1 gives 2.
     */
    @Query("SELECT COUNT(DISTINCT ts.plu) FROM scan_tallies ts INNER JOIN tallies t ON ts.tallyId = t.id WHERE t.stocktakeId = :stocktakeId")
    suspend fun getScanLineCount(stocktakeId: Long): Int

    /**
     * Null when the stocktake has no scan rows, since SUM over nothing is NULL.
     */
    @Query("SELECT SUM(ts.count) FROM scan_tallies ts INNER JOIN tallies t ON ts.tallyId = t.id WHERE t.stocktakeId = :stocktakeId")
    suspend fun getTotalScanCount(stocktakeId: Long): Int?

    @Query("SELECT SUM(length * count) FROM length_tallies JOIN tallies ON length_tallies.tallyId = tallies.id WHERE tallies.stocktakeId = :stocktakeId")
    suspend fun getTotalLength(stocktakeId: Long): Double

    /**
     * The total of a COUNT stocktake: its tallies' counts live in count_tallies. With no rows SUM
     * yields NULL, read as 0.
     */
    @Query("SELECT SUM(ct.count) FROM count_tallies ct INNER JOIN tallies t ON ct.tallyId = t.id WHERE t.stocktakeId = :stocktakeId")
    suspend fun getTotalCount(stocktakeId: Long): Int

    /**
     * Matches only the empty string, because plu is a non-null column here.
     */
    @Query("SELECT COUNT(*) FROM pack_tallies WHERE stocktakeId = :stocktakeId AND plu = ''")
    suspend fun countPackLinesWithBlankPlu(stocktakeId: Long): Int

    /**
     * Counts rows rather than distinct PLUs, and treats NULL and empty PLUs alike.
     */
    @Query("SELECT COUNT(*) FROM scan_tallies ts INNER JOIN tallies t ON ts.tallyId = t.id WHERE t.stocktakeId = :stocktakeId AND (ts.plu IS NULL OR ts.plu = '')")
    suspend fun countScanLinesWithBlankPlu(stocktakeId: Long): Int
}
