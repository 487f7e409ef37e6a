package net.braletec.app.stocktake.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel

/**
 * The .xls save picker of the tally screens: it opens at the export location that the settings give
 * (a custom folder's tree Uri is turned into its document Uri) and records each picked file as the
 * last export location.
 */
class ExportDocumentContract(private val settingsViewModel: SettingsViewModel) : ActivityResultContract<String, Uri?>() {
    private val createDocument = ActivityResultContracts.CreateDocument("application/vnd.ms-excel")

    override fun createIntent(context: Context, input: String): Intent =
        createDocument.createIntent(context, input).apply {
            // Without a configured location, the picker opens wherever the system chooses.
            settingsViewModel.getDefaultExportLocationUri()?.let { uri ->
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, if (DocumentsContract.isTreeUri(uri)) {
                    // EXTRA_INITIAL_URI expects a document Uri, so a folder's tree Uri is first
                    // turned into the Uri of the tree's root document.
                    DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
                } else uri)
            }
        }

    /**
     * A cancelled pick yields null, and that null is still passed on as the last location, with a
     * null name.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        createDocument.parseResult(resultCode, intent).also { settingsViewModel.onLastExportLocationChange(it, it?.lastPathSegment) }
}
