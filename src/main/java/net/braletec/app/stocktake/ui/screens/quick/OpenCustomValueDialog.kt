/*
 * Stores the pressed length in the dialog state and empties the typed value, so each opening
 * starts blank.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.runtime.MutableState

internal fun OpenCustomValueDialog(
    length: Double,
    showCustomValueDialog: MutableState<Double?>,
    customValue: MutableState<String>
) {
    showCustomValueDialog.value = length
    customValue.value = ""
}
