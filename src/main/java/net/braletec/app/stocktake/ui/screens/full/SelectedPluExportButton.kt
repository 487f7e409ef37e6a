/*
 * Save button for the selected-PLU dialog. It closes that dialog, then sends the typed PLU text to
 * exportSelectedPlus, along with the context, settings and device name.
 */
package net.braletec.app.stocktake.ui.screens.full

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel

internal class SelectedPluExportButton(
    val viewModel: FullStocktakeViewModel,
    val context: Context,
    val settingsViewModel: SettingsViewModel,
    val deviceName: String,
    val showSelectedPluExportDialog: MutableState<Boolean>,
    val selectedPluInput: MutableState<String>,
) {
    @Composable
    fun Content() {
        // selectedPluInput is read at click time, so the latest typed text is used. It goes to the
        // view model as typed, with no check here, even if empty.
        TextButton(
            onClick = {
                showSelectedPluExportDialog.value = false
                viewModel.exportSelectedPlus(
                    context,
                    settingsViewModel,
                    deviceName,
                    selectedPluInput.value
                )
            },
            content = {
                Text("Save")
            }
        )
    }
}
