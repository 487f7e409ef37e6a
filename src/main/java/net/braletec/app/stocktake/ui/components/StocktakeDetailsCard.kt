/*
 * Draws a card with the stocktake's name, then labelled lines for whichever details have text,
 * then an optional total. Optional fields are checked together in one list, so adding a detail
 * means adding one pair there.
 */
package net.braletec.app.stocktake.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import net.braletec.app.stocktake.data.database.entities.Stocktake

/**
 * Read-only summary of a stocktake's details. A null stocktake (still loading) draws nothing;
 * empty optional fields are left out. totalCount, when given, is shown as the tally's total.
 */
@Composable
fun StocktakeDetailsCard(stocktake: Stocktake?, totalCount: Double? = null) {
    // Returning early means no card, not even an empty frame, is drawn while loading.
    if (stocktake == null) return
    // Dates show day first with a 24-hour clock, for example 05/03/2024 14:30.
    val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stocktake.name, style = MaterialTheme.typography.titleLarge)
            // Started always has text, because startDateTime is non-null. Completed is null until
            // an end time is set, and a blank entry such as staffNames of spaces is dropped.
            listOf(
                "Location" to stocktake.location,
                "Staff" to stocktake.staffNames,
                "PLU" to stocktake.plu,
                "Comment" to stocktake.comment,
                "Started" to stocktake.startDateTime.format(formatter),
                "Completed" to stocktake.endDateTime?.format(formatter)
            ).forEach { (label, value) ->
                if (!value.isNullOrBlank()) Text("$label: $value", style = MaterialTheme.typography.bodyMedium)
            }
            // One decimal place in the default locale, so 12 shows as "Total: 12.0".
            totalCount?.let { Text("Total: ${"%.1f".format(it)}", style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
