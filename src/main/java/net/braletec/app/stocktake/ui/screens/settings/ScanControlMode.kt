package net.braletec.app.stocktake.ui.screens.settings

// How the scan button drives the camera; stored by name under "scan_control_mode".
enum class ScanControlMode { TOGGLE, HOLD }
