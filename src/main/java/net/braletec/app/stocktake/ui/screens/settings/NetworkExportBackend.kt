package net.braletec.app.stocktake.ui.screens.settings

// Where network exports go; stored by name under "network_export_backend".
enum class NetworkExportBackend { SMB, STOCK_TOOLS }
