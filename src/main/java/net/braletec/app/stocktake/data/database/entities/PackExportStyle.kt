package net.braletec.app.stocktake.data.database.entities

/**
 * How the pack tally is laid out when exported.
 */
enum class PackExportStyle {
    LIST,
    PER_STOCK,
}
