/*
 * Draws a tally's top-bar action icons: export, export-and-complete, complete and edit, each sized
 * by iconSize. It holds no state; every tap or long press just calls one of the lambdas the caller
 * passes in. longPressEnabled decides how the two export icons are built, while the complete and
 * edit buttons are the same in both modes. The icons are emitted as siblings with no wrapping
 * layout, so the caller's container decides how they are arranged.
 */
package net.braletec.app.stocktake.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TallyTopBarExportActions(
    longPressEnabled: Boolean,
    isCompleted: Boolean,
    onExportClick: () -> Unit,
    onExportLongPress: () -> Unit,
    onExportAndCompleteClick: () -> Unit,
    onExportAndCompleteLongPress: () -> Unit,
    onComplete: () -> Unit,
    onEdit: () -> Unit,
    iconSize: Dp = 24.dp
) {
    // IconButton only takes a single onClick, so long-press support needs combinedClickable on a
    // plain Box instead.
    if (longPressEnabled) {
        // The surrounding Box takes the click and long-press; the inner box only draws the icon.
        Box(
            modifier = Modifier.combinedClickable(
                onClick = onExportClick,
                onLongClick = onExportLongPress
            ),
            contentAlignment = Alignment.TopStart
        ) {
            // The padding makes the touch area larger than the icon: with the default iconSize of
            // 24.dp, the target is 24 + 2 × 12 = 48.dp square.
            Box(Modifier.padding(12.dp)) {
                Icon(
                    imageVector = Icons.Filled.FileDownload,
                    contentDescription = "Export (long press for manual save)",
                    modifier = Modifier.size(iconSize)
                )
            }
        }

        // Same arrangement as the export icon, but wired to the export-and-complete callbacks.
        Box(
            modifier = Modifier.combinedClickable(
                onClick = onExportAndCompleteClick,
                onLongClick = onExportAndCompleteLongPress
            ),
            contentAlignment = Alignment.TopStart
        ) {
            Box(Modifier.padding(12.dp)) {
                Icon(
                    imageVector = Icons.Filled.DownloadDone,
                    contentDescription = "Export and Complete (long press for manual save)",
                    modifier = Modifier.size(iconSize)
                )
            }
        }
    } else {
        // In this mode only taps are handled, so onExportLongPress and
        // onExportAndCompleteLongPress are never called.
        IconButton(onClick = onExportClick) {
            Icon(
                Icons.Filled.FileDownload,
                contentDescription = "Export",
                modifier = Modifier.size(iconSize)
            )
        }
        IconButton(onClick = onExportAndCompleteClick) {
            Icon(
                Icons.Filled.DownloadDone,
                contentDescription = "Export and Complete",
                modifier = Modifier.size(iconSize)
            )
        }
    }

    // onComplete runs whatever isCompleted is; the flag only switches the icon to a filled circle
    // and the tint to the primary colour.
    IconButton(onClick = onComplete) {
        Icon(
            imageVector = if (isCompleted) Icons.Filled.CheckCircle else Icons.Filled.Check,
            contentDescription = "Complete Tally",
            modifier = Modifier.size(iconSize),
            tint = if (isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
        )
    }
    IconButton(onClick = onEdit) {
        Icon(Icons.Filled.Edit, contentDescription = "Edit Details", modifier = Modifier.size(iconSize))
    }
}
