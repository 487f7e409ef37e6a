/*
 * Defines the Room table of stocktakes, each row one stocktake session holding its dates, staff,
 * tally settings and export state, and able to sit under another stocktake through
 * parentStocktakeId.
 */
package net.braletec.app.stocktake.data.database.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * parentStocktakeId refers to a row of this same table, so deleting a stocktake cascades to every
 * child stocktake; a null value leaves the row top-level.
 */
@Entity(
    tableName = "stocktakes",
    foreignKeys = [
        ForeignKey(
            entity = Stocktake::class,
            parentColumns = ["id"],
            childColumns = ["parentStocktakeId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["parentStocktakeId"])]
)
data class Stocktake(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    
    val name: String,
    val startDateTime: LocalDateTime,
    val endDateTime: LocalDateTime? = null,
    val staffNames: String? = null,
    val location: String? = null,
    val comment: String? = null,
    val isQuickStocktake: Boolean,
    
    val tallyType: TallyType,
    val plu: String? = null,
    val parentStocktakeId: Long? = null,
    val exportedDateTime: LocalDateTime? = null,
    val tallyCount: Int = 0,
    val exportMode: ExportMode = ExportMode.MANUAL,
    val exportSubfolder: String? = null,
    val needsReExport: Boolean = false,
    val serverSessionId: Int? = null
)
