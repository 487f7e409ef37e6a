package net.braletec.app.stocktake.ui.screens.quick
