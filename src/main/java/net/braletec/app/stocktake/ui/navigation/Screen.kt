/*
 * Defines each navigation destination as a route pattern with brace placeholders. Destinations
 * that take arguments have a builder that fills the pattern with concrete values. fromRoute works
 * the other way, mapping a concrete route string back to its destination by exact match or by
 * prefix. Each builder's leading text must stay in step with the prefix that fromRoute checks, or
 * lookups will fail.
 */
package net.braletec.app.stocktake.ui.navigation

import net.braletec.app.stocktake.data.database.entities.TallyType

sealed class Screen(val route: String) {
    object Main : Screen("main")
    object Settings : Screen("settings")

    object NewStocktake : Screen("new_stocktake/{tallyType}/{parentId}") {
        /**
         * A null parentId is written as 0, so a route without a parent reads
         * "new_stocktake/<type>/0". tallyType is inserted through its string form.
         */
        fun createRoute(tallyType: TallyType, parentId: Long? = null) =
            "new_stocktake/${tallyType}/${parentId ?: 0}"
    }

    object FullStocktake : Screen("full_stocktake/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "full_stocktake/$stocktakeId"
    }

    object QuickCountTally : Screen("quick_count_tally/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "quick_count_tally/$stocktakeId"
    }

    object QuickPackTally : Screen("quick_pack_tally/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "quick_pack_tally/$stocktakeId"
    }

    object ViewLengthTally : Screen("view_length_tally/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "view_length_tally/$stocktakeId"
    }

    object EnterLengthTally : Screen("enter_length_tally/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "enter_length_tally/$stocktakeId"
    }

    object ViewScanTally : Screen("view_scan_tally/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "view_scan_tally/$stocktakeId"
    }

    object ScanProducts : Screen("scan_products/{stocktakeId}") {
        fun createRoute(stocktakeId: Long) = "scan_products/$stocktakeId"
    }

    companion object {
        /**
         * A null route resolves to Main. Each prefix includes its trailing slash, so a pattern or
         * a built route matches, but a bare name does not. Any other string throws
         * IllegalArgumentException.
         */
        fun fromRoute(route: String?): Screen = when {
            route == null || route == Main.route -> Main
            route == Settings.route -> Settings
            route.startsWith("new_stocktake/") -> NewStocktake
            route.startsWith("full_stocktake/") -> FullStocktake
            route.startsWith("quick_count_tally/") -> QuickCountTally
            route.startsWith("view_length_tally/") -> ViewLengthTally
            route.startsWith("enter_length_tally/") -> EnterLengthTally
            route.startsWith("quick_pack_tally/") -> QuickPackTally
            route.startsWith("view_scan_tally/") -> ViewScanTally
            route.startsWith("scan_products/") -> ScanProducts
            else -> throw IllegalArgumentException("Route $route is not recognized.")
        }
    }
}
