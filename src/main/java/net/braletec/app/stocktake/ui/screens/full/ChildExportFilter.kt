package net.braletec.app.stocktake.ui.screens.full

/**
 * Filter for child tally export status
 */
enum class ChildExportFilter {
    /**
     * ALL applies no filtering. The other two values keep only one export status.
     */
    ALL,
    EXPORTED_ONLY,
    NOT_EXPORTED_ONLY
}
