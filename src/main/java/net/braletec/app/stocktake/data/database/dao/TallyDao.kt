/*
 * Reads and writes tallies and their three kinds of child rows, all keyed by tallyId. A tally can
 * have many length rows (one per length), at most one count row, and scan rows (one per PLU).
 * Deleting a tally cascades to its child rows. Every insert uses REPLACE, so inserting a child
 * with an existing key overwrites it instead of adding a row.
 */
package net.braletec.app.stocktake.data.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Tally

@Dao
interface TallyDao {
    /**
     * Oldest first by start time.
     */
    @Query("SELECT * FROM tallies WHERE stocktakeId = :stocktakeId ORDER BY startDateTime ASC")
    fun getTalliesByStocktakeId(stocktakeId: Long): Flow<List<Tally>>

    @Transaction
    @Query("SELECT * FROM length_tallies WHERE tallyId = :tallyId")
    suspend fun getLengthTalliesByTallyId(tallyId: Long): List<LengthTally>

    /**
     * At most one row, because tallyId is this table's primary key.
     */
    @Transaction
    @Query("SELECT * FROM count_tallies WHERE tallyId = :tallyId")
    suspend fun getCountTallyByTallyId(tallyId: Long): CountTally?

    @Transaction
    @Query("SELECT * FROM scan_tallies WHERE tallyId = :tallyId ORDER BY plu ASC")
    suspend fun getScanTalliesByTallyId(tallyId: Long): List<ScanTally>

    /**
     * Returns the row id of the inserted tally, which callers use as tallyId for child rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTally(tally: Tally): Long

    /**
     * The key is (tallyId, length), so inserting (5, 2.4, 3) and then (5, 2.4, 1) leaves a count
     * of 1, not 4.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLengthTally(lengthTally: LengthTally)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCountTally(countTally: CountTally)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScanTally(scanTally: ScanTally)

    @Update
    suspend fun updateTally(tally: Tally)

    @Update
    suspend fun updateLengthTally(lengthTally: LengthTally)

    @Update
    suspend fun updateCountTally(countTally: CountTally)

    @Update
    suspend fun updateScanTally(scanTally: ScanTally)

    @Delete
    suspend fun deleteTally(tally: Tally)

    @Delete
    suspend fun deleteLengthTally(lengthTally: LengthTally)

    /**
     * Matches length by exact Double equality.
     */
    @Query("DELETE FROM length_tallies WHERE tallyId = :tallyId AND length = :length")
    suspend fun deleteLengthTallyByKey(tallyId: Long, length: Double)
    
    @Delete
    suspend fun deleteScanTally(scanTally: ScanTally)
    
}
