/*
 * Keeps how many times each PLU was scanned in a tally. The key (tallyId, plu) allows one row per
 * PLU per tally.
 */
package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import java.time.LocalDateTime

@Entity(
    tableName = "scan_tallies",
    primaryKeys = ["tallyId", "plu"],
    foreignKeys = [
        ForeignKey(
            entity = Tally::class,
            parentColumns = ["id"],
            childColumns = ["tallyId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["tallyId"]), Index(value = ["plu"])]
)
data class ScanTally(
    val tallyId: Long,
    val plu: String,
    val count: Int,
    val createdAt: LocalDateTime = LocalDateTime.now()
)
