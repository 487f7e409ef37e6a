package net.braletec.app.stocktake

import android.app.Application
import androidx.room.Room
import net.braletec.app.stocktake.data.database.AppDatabase

/**
 * Holds the app-wide database; `instance` is set before any activity starts.
 */
open class StockTakeApplication : Application() {
    /**
     * Built on first read, so a start that never touches data never builds the database.
     */
    val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "stocktake_database").build()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * Only onCreate assigns this; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: StockTakeApplication
    }
}
