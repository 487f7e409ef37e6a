/*
 * Names the five tally kinds a stocktake stores in tallyType.
 */
package net.braletec.app.stocktake.data.database.entities

enum class TallyType {
    COUNT,
    LENGTH,
    PACK,
    SCAN,
    FULL
}
