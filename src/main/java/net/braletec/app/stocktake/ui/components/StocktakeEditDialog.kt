/*
 * Shows a modal dialog for editing a stocktake's name, location, staff names, PLU and comment.
 * Each field keeps its own local text state, seeded from the given stocktake, and every edit
 * updates that state and passes the new text to the matching callback. Save stays disabled until
 * name and staff names hold non-whitespace text. Save and Cancel only call the caller's callbacks,
 * so storing the values and closing the dialog are left to the caller.
 */
package net.braletec.app.stocktake.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.braletec.app.stocktake.data.database.entities.Stocktake

@Composable
fun StocktakeEditDialog(
    stocktake: Stocktake?,
    onDismiss: () -> Unit,
    onNameChange: (String) -> Unit,
    onLocationChange: (String) -> Unit,
    onStaffNamesChange: (String) -> Unit,
    onPluChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onSave: () -> Unit
) {
    // remember has no key, so these values are read from the stocktake only on first composition;
    // if a different stocktake is passed while the dialog stays shown, the fields keep the old
    // text. A null stocktake starts every field empty.
    var name by remember { mutableStateOf(stocktake?.name ?: "") }
    var location by remember { mutableStateOf(stocktake?.location ?: "") }
    var staffNames by remember { mutableStateOf(stocktake?.staffNames ?: "") }
    var plu by remember { mutableStateOf(stocktake?.plu ?: "") }
    var comment by remember { mutableStateOf(stocktake?.comment ?: "") }

    // Tapping outside the dialog or pressing back calls onDismiss, the same callback as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit Stocktake") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Name and staff names are the two fields the Save button's enabled check
                // requires; because it uses isNotBlank, a value of only spaces still leaves Save
                // disabled.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; onNameChange(it) },
                    label = { Text("Name (Required)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it; onLocationChange(it) },
                    label = { Text("Location (Optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Staff names are one free-text line; nothing here splits or checks the entries.
                OutlinedTextField(
                    value = staffNames,
                    onValueChange = { staffNames = it; onStaffNamesChange(it) },
                    label = { Text("Staff Names (Required)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = plu,
                    onValueChange = { plu = it; onPluChange(it) },
                    label = { Text("PLU (Optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Comment is the only multi-line field, starting at two lines tall.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it; onCommentChange(it) },
                    label = { Text("Comment (Optional)") },
                    singleLine = false,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onSave,
                enabled = name.isNotBlank() && staffNames.isNotBlank()
            ) {
                // onSave takes no arguments, so the caller must use the values it already received
                // through the change callbacks.
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}
