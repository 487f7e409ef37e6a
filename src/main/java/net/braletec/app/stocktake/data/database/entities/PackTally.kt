/*
 * Keeps one pack line of a stocktake, holding its pack and product names, PLU, optional comment
 * and a fractional total count.
 */
package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * Linked to its stocktake by foreign key, so deleting a stocktake removes its pack rows too.
 */
@Entity(
    tableName = "pack_tallies",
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
data class PackTally(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stocktakeId: Long,
    val packName: String,
    val productName: String,
    val plu: String,
    val comment: String?,
    val totalCount: Double,
    val createdAt: LocalDateTime
)
