/*
 * Records how many pieces of each length a tally holds. The composite key (tallyId, length) gives
 * one row per distinct length within a tally, and count adds up repeats. Rows are removed when
 * their tally is deleted.
 */
package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(
    tableName = "length_tallies",
    primaryKeys = ["tallyId", "length"],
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
data class LengthTally(
    val tallyId: Long,
    val length: Double,
    val count: Int
)
