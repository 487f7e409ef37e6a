/*
 * Immutable result that pairs session and tally ids with created and updated flags.
 */
package net.braletec.app.stocktake.data.stocktools

data class TallyUploadResult(
    val sessionId: Int,
    val tallyId: Int,
    val created: Boolean,
    val updated: Boolean,
)
