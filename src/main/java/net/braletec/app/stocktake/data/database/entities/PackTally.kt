package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * Not linked by foreign key, so deleting a stocktake does not remove its pack rows here.
 */
@Entity(tableName = "pack_tallies")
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
