/*
 * Keeps the single count of a tally: tallyId is both primary key and foreign key, so each tally
 * has at most one row, and that row is removed along with the tally.
 */
package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "count_tallies",
    foreignKeys = [
        ForeignKey(
            entity = Tally::class,
            parentColumns = ["id"],
            childColumns = ["tallyId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["tallyId"])]
)
data class CountTally(
    @PrimaryKey val tallyId: Long,
    val count: Int
)
