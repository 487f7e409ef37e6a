/*
 * Lists the export behaviours a stocktake can be set to.
 */
package net.braletec.app.stocktake.data.database.entities

/**
 * Per-stocktake export behaviour.
 */
enum class ExportMode {
    MANUAL,
    SMB_DEFAULT,
    STOCK_TOOLS,
}
