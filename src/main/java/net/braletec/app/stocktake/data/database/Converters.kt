package net.braletec.app.stocktake.data.database

import androidx.room.TypeConverter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Stores LocalDateTime as INTEGER epoch milliseconds in the device's time zone, the unit of the
 * raw Long that StocktakeDao.updateStocktakeEndDateTime takes.
 */
class Converters {
    /**
     * Null passes through in both directions, so nullable date columns such as endDateTime stay
     * NULL.
     */
    @TypeConverter
    fun fromTimestamp(value: Long?): LocalDateTime? =
        value?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()) }

    /**
     * A change of device time zone between writing and reading shifts the wall-clock time read
     * back.
     */
    @TypeConverter
    fun dateToTimestamp(date: LocalDateTime?): Long? =
        date?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
}
