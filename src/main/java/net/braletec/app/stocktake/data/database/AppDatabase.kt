/*
 * Defines the Room database behind the app. It covers six tables: stocktakes, tallies, and the
 * count, length, pack and scan tally tables. It offers one DAO per side of that data, and its
 * LocalDateTime columns pass through Converters.
 */
package net.braletec.app.stocktake.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally

/**
 * The app's Room database; its implementation is AppDatabase_Impl.
 */
@Database(
    entities = [Stocktake::class, Tally::class, CountTally::class, LengthTally::class, PackTally::class, ScanTally::class],
    version = 8,
    exportSchema = false
)
/**
 * Every LocalDateTime field in the listed entities is stored through these converters, so dates
 * compare in SQL as epoch-millisecond integers.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Covers the stocktakes and pack_tallies tables and the per-stocktake totals.
     */
    abstract fun stocktakeDao(): StocktakeDao
    /**
     * Covers the tallies table and the count, length and scan rows that hang off each tally.
     */
    abstract fun tallyDao(): TallyDao
}
