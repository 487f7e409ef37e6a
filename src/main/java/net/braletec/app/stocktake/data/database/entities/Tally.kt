/*
 * Defines the Room table of tallies, each row one tally recorded within a stocktake, with its
 * staff, location, times and optional PLU.
 */
package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * Deleting a stocktake deletes all of its tallies by cascade, and stocktakeId must match an
 * existing stocktake.
 */
@Entity(
    tableName = "tallies",
    foreignKeys = [
        ForeignKey(
            entity = Stocktake::class,
            parentColumns = ["id"],
            childColumns = ["stocktakeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["stocktakeId"])]
)
data class Tally(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    
    val stocktakeId: Long,
    val name: String,
    val location: String?,
    val staffNames: String,
    val startDateTime: LocalDateTime,
    val endDateTime: LocalDateTime? = null,
    val comment: String? = null,
    val plu: String? = null
)
