package net.braletec.app.stocktake.ui.screens.settings

// Which folder the export picker starts in; stored by name under "export_location_mode".
enum class ExportLocationMode { USE_LAST_LOCATION, USE_CUSTOM_FOLDER }
