/*
 * Lists three tablet-mode settings: automatic, forced on or forced off.
 */
package net.braletec.app.stocktake.data.database.entities

enum class TabletMode { AUTO, ON, OFF }
