package net.braletec.app.stocktake.data.database.entities

import java.time.LocalDateTime

/**
 * The id defaults to 0 until stored. Unlike location, staffNames is required here.
 */
data class Tally(
    val id: Long = 0,
    
    val stocktakeId: Long,
    val name: String,
    val location: String?,
    val staffNames: String,
    val startDateTime: LocalDateTime,
    val endDateTime: LocalDateTime? = null,
    val comment: String? = null,
    val plu: String? = null
)
