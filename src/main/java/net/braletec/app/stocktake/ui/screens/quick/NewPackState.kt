/*
 * Holds the entry form for a new pack; every text field starts empty and the count result starts
 * null.
 */
package net.braletec.app.stocktake.ui.screens.quick

data class NewPackState(
    val productName: String = "",
    val packName: String = "",
    val plu: String = "",
    val comment: String = "",
    val totalCount: String = "",
    val hasFocus: Boolean = false,
    val countResult: String? = null
)
