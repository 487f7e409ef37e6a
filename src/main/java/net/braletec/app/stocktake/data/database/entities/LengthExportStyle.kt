package net.braletec.app.stocktake.data.database.entities

/**
 * How the length tally is laid out when exported.
 */
enum class LengthExportStyle {
    LIST,
    TALLY_CHART,
}
