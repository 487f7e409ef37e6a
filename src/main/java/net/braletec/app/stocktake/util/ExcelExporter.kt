/*
 * Builds legacy .xls workbooks with the jxl library from stocktake tallies of four kinds (count,
 * length, scan and pack), plus a consolidated report with one page per PLU. The public methods
 * come in three families. The Direct variants choose a destination through
 * getOutputStreamForLocation and return the written URI or null. The plain variants write to a
 * content URI the caller supplies and let exceptions escape. The ToByteArray variants render into
 * memory. Each creates one sheet, sets landscape orientation and the common sizes, then places
 * cells by explicit column and row, with writeBasicDetails laying out the shared details block and
 * returning the row where Exported Date goes.
 */
package net.braletec.app.stocktake.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import jxl.Workbook
import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.PageOrientation
import jxl.format.VerticalAlignment
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.util.export.ConsolidatedDetailRow
import net.braletec.app.stocktake.util.export.PluSection
import kotlin.math.roundToInt

/**
 * Holds only the Context, used for its ContentResolver and for DocumentFile lookups. Each export
 * builds a fresh workbook, so calls share no state beyond the formatter below.
 */
class ExcelExporter(private val context: Context) {
    
    /**
     * Day, month, four-digit year and 24-hour time without seconds, used for the start, end,
     * export and previous-export stamps. DateTimeFormatter is immutable, so this one instance
     * serves every call.
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    
    // Helper function to generate filename
    fun generateFilename(stocktakeName: String, deviceName: String, tallyType: String, tallyCount: Int = 0): String {
        // Two-digit year, month and day with no separators, so the filename prefix is always six
        // characters and sorts by date within a century.
        val dateFormatter = DateTimeFormatter.ofPattern("yyMMdd")
        // Read from the device clock at call time, so exports made on the same day share this
        // prefix and differ only in the rest of the name.
        val currentDate = LocalDateTime.now().format(dateFormatter)
        
        // Remove special characters and replace whitespace with dashes
        val sanitizedTallyName = stocktakeName
            .replace(Regex("[^a-zA-Z0-9\\s-]"), "") // Remove special characters except spaces and dashes
            .replace(Regex("\\s+"), "-") // Replace whitespace with dashes
            .take(50) // Limit length
        
        // Device name is left out of the filename if empty or only spaces
        val sanitizedDeviceName = deviceName
            .replace(Regex("[^a-zA-Z0-9\\s-]"), "") // Remove special characters except spaces and dashes
            .replace(Regex("\\s+"), "-") // Replace whitespace with dashes
            .take(20) // Limit length
        
        // Example: device "Tab 1" sanitises to "Tab-1" and gives the suffix "-Tab-1". An empty
        // device name stays empty and adds nothing, so the tally type follows the stocktake name
        // directly.
        val deviceSuffix = if (sanitizedDeviceName.isNotBlank()) "-$sanitizedDeviceName" else ""
        
        // Zero and negative counts are dropped. The default of 0 lets callers omit the number,
        // while every export method here passes stocktake.tallyCount.
        val tallyCountSuffix = if (tallyCount > 0) "-$tallyCount" else ""
        
        // Worked example: stocktake "Shed #2 Stock", device "Tab 1", type "CountTally" and count 3
        // give <yyMMdd>-Shed-2-Stock-Tab-1-CountTally-3.xls, because "#" is stripped and each run
        // of spaces becomes one dash. The 50-character cut is applied after dashing. A name made
        // only of stripped characters leaves two dashes side by side after the date.
        return "$currentDate-$sanitizedTallyName$deviceSuffix-$tallyType$tallyCountSuffix.xls"
    }
    
    /**
     * Resolves where an export goes and opens a stream there. It returns the stream paired with
     * the URI the file will be reachable at, or null on any failure. There are three paths: a
     * MediaStore Downloads URI, any other non-null URI treated as a folder tree, and null meaning
     * the default Downloads folder. The caller owns the returned stream and must close it; the
     * Direct exporters do so with use.
     */
    private fun getOutputStreamForLocation(
        exportLocationUri: Uri?,
        filename: String
    ): Pair<OutputStream, Uri>? {
        // Any exception thrown while choosing or opening the destination is logged and turned into
        // null. Examples are a SecurityException from the ContentResolver or a
        // FileNotFoundException from FileOutputStream.
        return try {
            if (exportLocationUri != null) {
                val uriString = exportLocationUri.toString()
                Log.d("ExcelExporter", "Using export location URI: $exportLocationUri")
                Log.d("ExcelExporter", "Filename: $filename")
                Log.d("ExcelExporter", "URI string: $uriString")
                
                // Check if this is a MediaStore Downloads URI
                if (uriString.startsWith("content://media/external/downloads") || 
                    uriString == MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()) {
                    
                    Log.d("ExcelExporter", "Detected MediaStore Downloads URI - using MediaStore API")
                    
                    // MediaStore.Downloads and RELATIVE_PATH exist only from API 29. Older devices
                    // fall through to writing a File in the public Downloads directory. The
                    // null-location branch below takes the same two routes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Use MediaStore API for Downloads folder on Android 10+
                        val contentValues = ContentValues().apply {
                            put(MediaStore.Downloads.DISPLAY_NAME, filename)
                            put(MediaStore.Downloads.MIME_TYPE, "application/vnd.ms-excel")
                            // RELATIVE_PATH places the entry at the top level of the Downloads
                            // collection rather than in a subfolder.
                            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        }
                        
                        // insert creates the Downloads entry before any bytes are written. The row
                        // URI it returns is both where the stream opens and what the caller gets
                        // back.
                        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                        if (uri != null) {
                            val outputStream = context.contentResolver.openOutputStream(uri)
                            if (outputStream != null) {
                                Log.d("ExcelExporter", "Successfully created file in Downloads via MediaStore")
                                Pair(outputStream, uri)
                            } else {
                                Log.e("ExcelExporter", "Failed to open output stream for MediaStore file")
                                null
                            }
                        } else {
                            Log.e("ExcelExporter", "Failed to create file in Downloads via MediaStore")
                            null
                        }
                    } else {
                        // Fallback for older Android versions
                        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        // This path writes by filesystem path, so it depends on the app being
                        // allowed to write external storage. If that fails, FileOutputStream
                        // throws and the outer catch returns null.
                        if (downloadsDir != null) {
                            val file = File(downloadsDir, filename)
                            Log.d("ExcelExporter", "Using direct file access for Downloads: ${file.absolutePath}")
                            Pair(FileOutputStream(file), Uri.fromFile(file))
                        } else {
                            Log.e("ExcelExporter", "Downloads directory is null")
                            null
                        }
                    }
                } else {
                    // This is a SAF tree URI - use DocumentFile API
                    Log.d("ExcelExporter", "Using SAF tree URI")
                    
                    // This inner catch handles folder-tree failures on their own so the log names
                    // that case; either catch yields null. The format checks just below only log
                    // which form the URI seems to take, and every case still continues to
                    // fromTreeUri.
                    try {
                        
                        // Check if this is a valid tree URI format
                        if (uriString.endsWith("%3A")) {
                            Log.d("ExcelExporter", "URI ends with %3A - using as tree URI")
                        } else if (uriString.contains("/tree/")) {
                            Log.d("ExcelExporter", "URI contains /tree/ - using as tree URI")
                        } else {
                            Log.d("ExcelExporter", "URI doesn't appear to be tree format - trying anyway")
                        }
                        
                        // Use the tree URI to create a DocumentFile for the directory
                        Log.d("ExcelExporter", "Using tree URI: $exportLocationUri")
                        // fromTreeUri resolves the tree URI to the folder itself. The non-null,
                        // exists and isDirectory checks below confirm it before a child file is
                        // created in it.
                        val documentFile = DocumentFile.fromTreeUri(context, exportLocationUri)
                        Log.d("ExcelExporter", "DocumentFile from tree URI: $documentFile")
                        
                        if (documentFile != null) {
                            // Each guard fails with its own log line and null, so the log shows
                            // which check stopped the export.
                            if (documentFile.exists()) {
                                if (documentFile.isDirectory) {
                                    // Always create a new file - no duplicate checking
                                    Log.d("ExcelExporter", "Creating file: $filename in directory")
                                    // createFile returns null when the provider refuses to create
                                    // the file; that case is handled in the else branch below.
                                    val file = documentFile.createFile("application/vnd.ms-excel", filename)
                                    Log.d("ExcelExporter", "Created file: $file")
                                    
                                    if (file != null) {
                                        val fileUri = file.uri
                                        Log.d("ExcelExporter", "File URI: $fileUri")
                                        
                                        // Use the file URI with ContentResolver for OutputStream
                                        Log.d("ExcelExporter", "Opening output stream for file")
                                        // The stream opens on the new child's own URI, and that
                                        // URI, not the folder's, is returned so callers reach the
                                        // exact file written.
                                        val outputStream = context.contentResolver.openOutputStream(fileUri)
                                        if (outputStream != null) {
                                            Log.d("ExcelExporter", "Successfully opened output stream")
                                            Pair(outputStream, fileUri)
                                        } else {
                                            Log.e("ExcelExporter", "Failed to open output stream for file: $fileUri")
                                            null
                                        }
                                    } else {
                                        Log.e("ExcelExporter", "Failed to create file in folder: $exportLocationUri")
                                        null
                                    }
                                } else {
                                    Log.e("ExcelExporter", "DocumentFile is not a directory: $exportLocationUri")
                                    null
                                }
                            } else {
                                Log.e("ExcelExporter", "DocumentFile does not exist: $exportLocationUri")
                                null
                            }
                        } else {
                            Log.e("ExcelExporter", "DocumentFile is null for tree URI: $exportLocationUri")
                            null
                        }
                    } catch (e: Exception) {
                        Log.e("ExcelExporter", "Error creating file in selected folder", e)
                        Log.e("ExcelExporter", "Exception details", e)
                        e.printStackTrace()
                        null
                    }
                }
            } else {
                // Use MediaStore for default Downloads folder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // With no chosen location this mirrors the Downloads branch above, but it logs
                    // nothing on failure.
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, filename)
                        put(MediaStore.Downloads.MIME_TYPE, "application/vnd.ms-excel")
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    
                    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    if (uri != null) {
                        val outputStream = context.contentResolver.openOutputStream(uri)
                        if (outputStream != null) {
                            Pair(outputStream, uri)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    // Fallback for older Android versions
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (downloadsDir != null) {
                        val file = File(downloadsDir, filename)
                        Pair(FileOutputStream(file), Uri.fromFile(file))
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ExcelExporter", "Error getting output stream for location", e)
            null
        }
    }

    /**
     * Writes a count tally to the location picked by getOutputStreamForLocation. Returns the file
     * URI, or null if no stream could be opened or writing threw. onExportSuccess runs only after
     * use has closed the stream without an error, so it fires only for a finished file.
     */
    fun exportCountTallyDirect(
        stocktake: Stocktake, 
        count: Int, 
        deviceName: String,
        exportLocationUri: Uri? = null,
        onExportSuccess: (() -> Unit)? = null
    ): Uri? {
        // tallyCount both suffixes the filename and fills the Tally Number cell, so the two agree.
        val filename = generateFilename(stocktake.name, deviceName, "CountTally", stocktake.tallyCount)
        // The return inside run exits the whole function, so no workbook is built when the
        // destination cannot be opened.
        val result = getOutputStreamForLocation(exportLocationUri, filename) ?: run {
            Log.e("ExcelExporter", "Failed to get output stream for export")
            return null
        }
        // The stream is written and closed here; the URI is what the function returns on success.
        val (outputStream, resultUri) = result
        
        return try {
            // use closes the stream even when a cell write throws. The exception then reaches the
            // catch below, which returns null.
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Count Tally", 0)
                // Page setup and sizing come before any cells. applyCommonFormatting takes its
                // height from row 1 of this fresh sheet.
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                // Create shared font instance
                val sharedFont = createStandardFont()
                // One format object carries the 13-point font for the whole details block instead
                // of a new one per cell.
                val sharedCellFormat = WritableCellFormat(sharedFont)
                
                // Write stocktake details
                sheet.addCell(Label(0, 0, "Stocktake Details", sharedCellFormat))
                sheet.addCell(Label(0, 1, "Name", sharedCellFormat))
                sheet.addCell(Label(2, 1, stocktake.name, sharedCellFormat))
                sheet.addCell(Label(0, 2, "Location", sharedCellFormat))
                sheet.addCell(Label(2, 2, stocktake.location ?: "", sharedCellFormat))
                sheet.addCell(Label(0, 3, "Staff Names", sharedCellFormat))
                sheet.addCell(Label(2, 3, stocktake.staffNames, sharedCellFormat))
                sheet.addCell(Label(0, 4, "Start Date", sharedCellFormat))
                sheet.addCell(Label(2, 4, stocktake.startDateTime.format(dateTimeFormatter), sharedCellFormat))
                
                // Rows 0 to 4 are fixed. From here the counter grows only for fields actually
                // written, so an End Date pushes everything below it down by one.
                var currentRow = 5
                stocktake.endDateTime?.let { endDate ->
                    sheet.addCell(Label(0, currentRow, "End Date", sharedCellFormat))
                    sheet.addCell(Label(2, currentRow, endDate.format(dateTimeFormatter), sharedCellFormat))
                    currentRow++
                }
                
                // Add device name and tally number (the device name row is kept even when blank)
                if (deviceName.isNotBlank()) {
                    sheet.addCell(Label(0, currentRow, "Device Name", sharedCellFormat))
                    sheet.addCell(Label(2, currentRow, deviceName, sharedCellFormat))
                }
                // Worked rows with an end date: End Date 5, Device Name 6, Tally Number 7,
                // Exported Date 8, PLU 9, Comment 10, Count 11. Without an end date, each of these
                // moves up one.
                currentRow++
                sheet.addCell(Label(0, currentRow, "Tally Number", sharedCellFormat))
                sheet.addCell(Label(2, currentRow, "#${stocktake.tallyCount}", sharedCellFormat))
                currentRow++
                
                sheet.addCell(Label(0, currentRow, "Exported Date"))
                // These labels and the ones that follow pass no format, so they render in jxl's
                // default font rather than the 13-point Arial used above.
                sheet.addCell(Label(2, currentRow, LocalDateTime.now().format(dateTimeFormatter)))
                currentRow++
                
                sheet.addCell(Label(0, currentRow, "PLU"))
                sheet.addCell(Label(2, currentRow, stocktake.plu ?: ""))
                currentRow++
                
                // Add comment if present
                if (!stocktake.comment.isNullOrBlank()) {
                    sheet.addCell(Label(0, currentRow, "Comment"))
                    sheet.addCell(Label(2, currentRow, stocktake.comment))
                }
                // This increment sits outside the if, so the Comment row is reserved either way
                // and Count always lands two rows below PLU.
                currentRow++
                
                // Write count tally
                sheet.addCell(Label(0, currentRow, "Count"))
                // Count's value goes in column 2, in line with the other values of this sheet.
                sheet.addCell(Label(2, currentRow, count.toString()))
                
                // write() serialises every cell added so far, so all addCell calls must come
                // before it. close() then finishes the workbook before use closes the stream.
                workbook.write()
                workbook.close()
            }
            onExportSuccess?.invoke()
            resultUri
        } catch (e: Exception) {
            Log.e("ExcelExporter", "Error exporting count tally directly", e)
            null
        }
    }

    /**
     * Uses the same destination and error handling as exportCountTallyDirect. The sheet body comes
     * from exportLengthTallyAsList or exportLengthTallyAsChart according to exportStyle, and
     * neither adds an updated-version marker.
     */
    fun exportLengthTallyDirect(
        stocktake: Stocktake, 
        tallies: List<LengthTally>, 
        exportStyle: LengthExportStyle,
        deviceName: String,
        exportLocationUri: Uri? = null,
        onExportSuccess: (() -> Unit)? = null
    ): Uri? {
        val filename = generateFilename(stocktake.name, deviceName, "LengthTally", stocktake.tallyCount)
        val result = getOutputStreamForLocation(exportLocationUri, filename) ?: run {
            Log.e("ExcelExporter", "Failed to get output stream for export")
            return null
        }
        val (outputStream, resultUri) = result
        
        return try {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Length Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                when (exportStyle) {
                    LengthExportStyle.LIST -> {
                        exportLengthTallyAsList(sheet, stocktake, tallies, deviceName)
                    }
                    LengthExportStyle.TALLY_CHART -> {
                        exportLengthTallyAsChart(sheet, stocktake, tallies, deviceName)
                    }
                }
                
                workbook.write()
                workbook.close()
            }
            onExportSuccess?.invoke()
            resultUri
        } catch (e: Exception) {
            Log.e("ExcelExporter", "Error exporting length tally directly", e)
            null
        }
    }

    /**
     * Scan export with Direct destination handling. It writes the shared details block and
     * Exported Date, then a PLU/Count header directly below and one row per ScanTally in list
     * order.
     */
    fun exportScanTallyDirect(
        stocktake: Stocktake, 
        scanTallies: List<ScanTally>,
        deviceName: String,
        exportLocationUri: Uri? = null,
        onExportSuccess: (() -> Unit)? = null
    ): Uri? {
        val filename = generateFilename(stocktake.name, deviceName, "ScanTally", stocktake.tallyCount)
        val result = getOutputStreamForLocation(exportLocationUri, filename) ?: run {
            Log.e("ExcelExporter", "Failed to get output stream for export")
            return null
        }
        val (outputStream, resultUri) = result
        
        return try {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Scan Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                // Create shared font instance
                val sharedFont = createStandardFont()
                val sharedCellFormat = WritableCellFormat(sharedFont)
                
                // Write stocktake details
                val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
                
                // writeBasicDetails returns the row after Tally Number, so Exported Date follows
                // the details block with no gap.
                sheet.addCell(Label(0, exportDateRow, "Exported Date"))
                sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
                
                // Write scan tally section
                sheet.addCell(Label(0, exportDateRow + 1, "PLU"))
                sheet.addCell(Label(1, exportDateRow + 1, "Count"))
                
                // Example: a details block ending with Tally Number on row 6 puts Exported Date on
                // 7, the header on 8 and the first tally on 9.
                var currentRow = exportDateRow + 2
                scanTallies.forEach { tally ->
                    sheet.addCell(Label(0, currentRow, tally.plu))
                    sheet.addCell(Label(1, currentRow, tally.count.toString()))
                    currentRow++
                }
                
                // Add total row
                sheet.addCell(Label(0, currentRow, "Total Unique Products"))
                // An empty list writes 0 here and 0 for items scanned below, with both total rows
                // directly under the header.
                sheet.addCell(Label(1, currentRow, scanTallies.size.toString()))
                currentRow++
                
                sheet.addCell(Label(0, currentRow, "Total Items Scanned"))
                val totalItems = scanTallies.sumOf { it.count }
                sheet.addCell(Label(1, currentRow, totalItems.toString()))
                
                workbook.write()
                workbook.close()
            }
            onExportSuccess?.invoke()
            resultUri
        } catch (e: Exception) {
            Log.e("ExcelExporter", "Error exporting scan tally directly", e)
            null
        }
    }

    /**
     * Pack export with Direct destination handling. LIST writes the details block here and passes
     * its list a start row; PER_STOCK lays out its own repeated per-PLU blocks starting at row 0.
     */
    fun exportPackTallyDirect(
        stocktake: Stocktake, 
        packs: List<PackTally>,
        exportStyle: PackExportStyle,
        deviceName: String,
        exportLocationUri: Uri? = null,
        onExportSuccess: (() -> Unit)? = null
    ): Uri? {
        val filename = generateFilename(stocktake.name, deviceName, "PackTally", stocktake.tallyCount)
        val result = getOutputStreamForLocation(exportLocationUri, filename) ?: run {
            Log.e("ExcelExporter", "Failed to get output stream for export")
            return null
        }
        val (outputStream, resultUri) = result
        
        return try {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Pack Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                when (exportStyle) {
                    PackExportStyle.LIST -> {
                        // The list starts two rows below Exported Date, after the details block.
                        val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, WritableCellFormat(createStandardFont()))
                        sheet.addCell(Label(0, exportDateRow, "Exported Date"))
                        sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
                        // Starting at exportDateRow + 2 leaves one blank row between Exported Date
                        // and the list header.
                        exportPackTallyAsList(sheet, stocktake, packs, deviceName, exportDateRow + 2)
                    }
                    PackExportStyle.PER_STOCK -> {
                        exportPackTallyPerStock(sheet, stocktake, packs, deviceName)
                    }
                }
                
                workbook.write()
                workbook.close()
            }
            onExportSuccess?.invoke()
            resultUri
        } catch (e: Exception) {
            Log.e("ExcelExporter", "Error exporting pack tally directly", e)
            null
        }
    }

    
    /**
     * Changes only the printed page setup; cell positions are unaffected.
     */
    private fun setLandscapeOrientation(sheet: WritableSheet) {
        sheet.settings.orientation = PageOrientation.LANDSCAPE
    }

    /**
     * Sizes one column to its longest text in characters plus padding, clamped between the minimum
     * and maximum. Example: a longest entry of "Product Name" (12 characters) with padding 2 gives
     * 14. An empty list gives 2, which is raised to the minimum of 11. Callers run it after
     * writing rows, so it overrides the width of 11 set by applyCommonFormatting.
     */
    private fun setColumnWidthForLongestText(
        sheet: WritableSheet,
        columnIndex: Int,
        texts: Iterable<String>,
        minimumWidthChars: Int = 11,
        maximumWidthChars: Int = 255,
        paddingChars: Int = 2
    ) {
        val longestTextLength = texts.maxOfOrNull { it.length } ?: 0
        val columnWidth = (longestTextLength + paddingChars)
            .coerceIn(minimumWidthChars, maximumWidthChars)
        // Only the strings passed in are measured, not the sheet's cells, so a caller must list
        // every text that ends up in the column.
        sheet.setColumnView(columnIndex, columnWidth)
    }

    /**
     * Applies standard width and row height settings to a sheet.
     * Standard cell size: 11 characters wide, 1.3x spacing between rows.
     */
    private fun applyCommonFormatting(sheet: WritableSheet) {
        // Set column width to 11 characters for all columns
        for (col in 0..19) {
            // Columns past 19 keep jxl's default width.
            sheet.setColumnView(col, 11)
        }
        
        // Set row spacing to 1.3x the height of row 1
        val defaultRowHeight = sheet.getRowView(1).size
        // Example: if row 1 reports a size of 255, the result is 1.3 × 255 = 331.5, truncated by
        // toInt to 331, and every row from 0 to 99 takes that height. Rows from 100 on keep their
        // default height.
        val rowHeight = (defaultRowHeight * 1.3).toInt()
        for (row in 0..99) {
            sheet.setRowView(row, rowHeight)
        }
    }

    /**
     * Creates a standard font for cell formatting (size 13, NO_BOLD).
     * Use for regular content cells.
     */
    private fun createStandardFont(): WritableFont {
        // Returns a new font on each call, so callers that need one format for many cells build it
        // once and share it.
        return WritableFont(WritableFont.ARIAL, 13, WritableFont.NO_BOLD)
    }

    /**
     * Creates a bold font for cell formatting (size 13, BOLD).
     * Use for headers and important text.
     */
    private fun createBoldFont(): WritableFont {
        return WritableFont(WritableFont.ARIAL, 13, WritableFont.BOLD)
    }

    /**
     * Writes a count tally to a content URI the caller already holds. Unlike the Direct variant,
     * exceptions from opening or writing reach the caller, and a null stream makes the call do
     * nothing. onExportSuccess runs inside use, after close() but before the stream is released.
     * This variant also adds the updated-version marker and repeats PLU and Count in columns 6 and
     * 8.
     */
    fun exportCountTally(
        stocktake: Stocktake, 
        count: Int, 
        uri: Uri, 
        deviceName: String = "",
        onExportSuccess: (() -> Unit)? = null
    ) {
        val outputStream = context.contentResolver.openOutputStream(uri)
        
        if (outputStream != null) {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Count Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                // Create shared font instance
                val sharedFont = createStandardFont()
                val sharedCellFormat = WritableCellFormat(sharedFont)
                
                // Write stocktake details
                sheet.addCell(Label(0, 0, "Stocktake Details", sharedCellFormat))
                sheet.addCell(Label(0, 1, "Name", sharedCellFormat))
                sheet.addCell(Label(2, 1, stocktake.name, sharedCellFormat))
                sheet.addCell(Label(0, 2, "Location", sharedCellFormat))
                sheet.addCell(Label(2, 2, stocktake.location ?: "", sharedCellFormat))
                sheet.addCell(Label(0, 3, "Staff Names", sharedCellFormat))
                sheet.addCell(Label(2, 3, stocktake.staffNames, sharedCellFormat))
                sheet.addCell(Label(0, 4, "Start Date", sharedCellFormat))
                sheet.addCell(Label(2, 4, stocktake.startDateTime.format(dateTimeFormatter), sharedCellFormat))
                
                var currentRow = 5
                stocktake.endDateTime?.let { endDate ->
                    sheet.addCell(Label(0, currentRow, "End Date", sharedCellFormat))
                    sheet.addCell(Label(2, currentRow, endDate.format(dateTimeFormatter), sharedCellFormat))
                    currentRow++
                }
                
                // Add device name and tally number (the device name row is kept even when blank)
                if (deviceName.isNotBlank()) {
                    sheet.addCell(Label(0, currentRow, "Device Name", sharedCellFormat))
                    sheet.addCell(Label(2, currentRow, deviceName, sharedCellFormat))
                }
                currentRow++
                sheet.addCell(Label(0, currentRow, "Tally Number", sharedCellFormat))
                sheet.addCell(Label(2, currentRow, "#${stocktake.tallyCount}", sharedCellFormat))
                currentRow++
                
                sheet.addCell(Label(0, currentRow, "Exported Date"))
                sheet.addCell(Label(2, currentRow, LocalDateTime.now().format(dateTimeFormatter)))
                currentRow++
                
                // Add update marker if this is a re-export
                val isReExport = stocktake.exportedDateTime != null && stocktake.needsReExport
                // The marker needs both an earlier export time and the re-export flag. It takes
                // its own row, pushing PLU, Comment and Count down by one.
                if (isReExport) {
                    val boldFont = createBoldFont()
                    val boldCellFormat = WritableCellFormat(boldFont)
                    sheet.addCell(Label(0, currentRow, "Updated Version", boldCellFormat))
                    sheet.addCell(Label(2, currentRow, "Yes - Previously exported on ${stocktake.exportedDateTime?.format(dateTimeFormatter)}", boldCellFormat))
                    currentRow++
                }
                
                sheet.addCell(Label(0, currentRow, "PLU"))
                sheet.addCell(Label(2, currentRow, stocktake.plu ?: ""))
                currentRow++
                
                // Add comment if present
                if (!stocktake.comment.isNullOrBlank()) {
                    sheet.addCell(Label(0, currentRow, "Comment"))
                    sheet.addCell(Label(2, currentRow, stocktake.comment))
                    currentRow++
                }
                // With a comment, Comment takes one row and this increment leaves a blank row
                // before Count. Without one, the blank row sits directly under PLU.
                currentRow++
                
                // Write count
                sheet.addCell(Label(0, currentRow, "Count"))
                // Here Count's value is in column 1, next to its label, unlike the column-2 values
                // above it.
                sheet.addCell(Label(1, currentRow, count.toString()))
                
                // Write PLU and count in alternate positions
                sheet.addCell(Label(6, 2, "PLU", sharedCellFormat))
                // Rows 2 and 3 of columns 6 and 8 repeat PLU and Count beside the details block,
                // in the spots the length chart uses for PLU and Total Length.
                sheet.addCell(Label(8, 2, stocktake.plu ?: "", sharedCellFormat))
                sheet.addCell(Label(6, 3, "Count", sharedCellFormat))
                sheet.addCell(Label(8, 3, count.toString(), sharedCellFormat))
                
                workbook.write()
                workbook.close()
                onExportSuccess?.invoke()
            }
        }
    }
    
    /**
     * Content-URI variant of the length export. The body layout is shared with the Direct variant
     * through the two helpers; exceptions reach the caller and a null stream does nothing.
     */
    fun exportLengthTally(
        stocktake: Stocktake, 
        tallies: List<LengthTally>, 
        uri: Uri, 
        exportStyle: LengthExportStyle = LengthExportStyle.TALLY_CHART,
        deviceName: String = "",
        onExportSuccess: (() -> Unit)? = null
    ) {
        val outputStream = context.contentResolver.openOutputStream(uri)
        
        if (outputStream != null) {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Length Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                when (exportStyle) {
                    LengthExportStyle.LIST -> {
                        exportLengthTallyAsList(sheet, stocktake, tallies, deviceName)
                    }
                    LengthExportStyle.TALLY_CHART -> {
                        exportLengthTallyAsChart(sheet, stocktake, tallies, deviceName)
                    }
                }
                
                workbook.write()
                workbook.close()
                onExportSuccess?.invoke()
            }
        }
    }
    
    /**
     * List layout: details block and Exported Date, a three-column header on the next row, then
     * one row per tally in the order given. Example: length 2.4 with count 3 writes 2.4, 3 and
     * 7.2. String.format uses the default locale, so the decimal separator follows the device
     * settings.
     */
    private fun exportLengthTallyAsList(sheet: WritableSheet, stocktake: Stocktake, tallies: List<LengthTally>, deviceName: String) {
        // Create shared font instance
        val sharedFont = createStandardFont()
        val sharedCellFormat = WritableCellFormat(sharedFont)
        
        val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
        sheet.addCell(Label(0, exportDateRow, "Exported Date"))
        sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
        
        sheet.addCell(Label(0, exportDateRow + 1, "Length (m)"))
        sheet.addCell(Label(1, exportDateRow + 1, "Count"))
        sheet.addCell(Label(2, exportDateRow + 1, "Total Length (m)"))
        
        var currentRow = exportDateRow + 2
        tallies.forEach { tally ->
            sheet.addCell(Label(0, currentRow, String.format("%.1f", tally.length)))
            sheet.addCell(Label(1, currentRow, tally.count.toString()))
            sheet.addCell(Label(2, currentRow, String.format("%.1f", tally.length * tally.count)))
            currentRow++
        }
        
        // Add total row
        sheet.addCell(Label(0, currentRow, "Total"))
        // Sums length × count over every tally. An empty list puts a Total of 0.0 directly under
        // the header.
        val totalLength = tallies.sumOf { it.length * it.count }
        sheet.addCell(Label(2, currentRow, String.format("%.1f", totalLength)))
        currentRow++
        
        // Add comment if present
        if (!stocktake.comment.isNullOrBlank()) {
            // Skips a row so a blank line separates Total from Comment.
            currentRow++
            sheet.addCell(Label(0, currentRow, "Comment"))
            sheet.addCell(Label(2, currentRow, stocktake.comment))
        }
    }
    
    /**
     * Tally-chart layout with the details on the left and PLU, total length, device name and tally
     * number in columns 6 and 8. Below them is a grid where each metre takes two rows: ten length
     * headings from x.1 to x+1.0 and the counts under them. The grid always covers at least 6 m
     * and extends to the longest tally.
     */
    private fun exportLengthTallyAsChart(sheet: WritableSheet, stocktake: Stocktake, tallies: List<LengthTally>, deviceName: String) {
        // Create shared font instances
        val sharedBoldFont = createBoldFont()
        val sharedBoldCellFormat = WritableCellFormat(sharedBoldFont)
        // Grid cells get thin borders on every side and centred text; the details use the plain
        // format created below.
        sharedBoldCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN)
        sharedBoldCellFormat.setAlignment(Alignment.CENTRE)
        sharedBoldCellFormat.setVerticalAlignment(VerticalAlignment.CENTRE)
        
        val sharedStandardFont = createStandardFont()
        val sharedStandardCellFormat = WritableCellFormat(sharedStandardFont)
        sharedStandardCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN)
        sharedStandardCellFormat.setAlignment(Alignment.CENTRE)
        sharedStandardCellFormat.setVerticalAlignment(VerticalAlignment.CENTRE)
        
        // Plain cell format (no borders) for the details area
        val sharedAlwaysBlackFont = createStandardFont()
        val sharedAlwaysBlackCellFormat = WritableCellFormat(sharedAlwaysBlackFont)
        
        // Write stocktake details
        writeBasicDetailsForChart(sheet, stocktake, sharedAlwaysBlackCellFormat)
        
        // The total includes every tally, even lengths that round below 0.1 and so never appear in
        // the grid.
        val totalLength = tallies.sumOf { it.length * it.count }
        sheet.addCell(Label(6, 2, "PLU", sharedAlwaysBlackCellFormat))
        sheet.addCell(Label(8, 2, stocktake.plu ?: "", sharedAlwaysBlackCellFormat))
        sheet.addCell(Label(6, 3, "Total Length", sharedAlwaysBlackCellFormat))
        sheet.addCell(Label(8, 3, String.format("%.1f", totalLength) + "m", sharedAlwaysBlackCellFormat))
        
        // Device name and tally number beside the details
        var nextRow = 4
        // Example: with a device name, Device Name is on row 4 and Tally Number on row 5. Without
        // one, Tally Number moves up to row 4.
        if (deviceName.isNotBlank()) {
            sheet.addCell(Label(6, nextRow, "Device Name", sharedAlwaysBlackCellFormat))
            sheet.addCell(Label(8, nextRow, deviceName, sharedAlwaysBlackCellFormat))
            nextRow++
        }
        sheet.addCell(Label(6, nextRow, "Tally Number", sharedAlwaysBlackCellFormat))
        sheet.addCell(Label(8, nextRow, "#${stocktake.tallyCount}", sharedAlwaysBlackCellFormat))
        
        // Exported Date goes under the left-hand details: row 5 normally, or row 6 when
        // writeBasicDetailsForChart has put End Date on row 5.
        val exportDateRow = if (stocktake.endDateTime != null) 6 else 5
        
        sheet.addCell(Label(0, exportDateRow, "Exported Date", sharedAlwaysBlackCellFormat))
        sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter), sharedAlwaysBlackCellFormat))
                
        // Create a map of length to tally for easy lookup, rounded to nearest 0.1
        val tallyMap = tallies.associateBy { tally -> 
            (tally.length * 10).roundToInt() / 10.0
        }
        
        // Calculate the maximum length to determine how many rows we need
        val maxLength = maxOf(6.0, tallies.maxOfOrNull { it.length } ?: 0.0)
                
        // Create chart with 10 columns per range: 0.1m-1.0m, 1.1m-2.0m, etc.
        // Start further down to avoid the stocktake details table
        var currentRow = exportDateRow + 2
        // Bands start at 0.1, 1.1, 2.1 and so on. associateBy above keeps the last tally when two
        // lengths round to the same tenth, so only that tally's count appears under its heading.
        var metersValue = 0.1
        
        // Each 1m range takes 2 rows (header + data)
        while (metersValue <= maxLength) {
            // Header row with the length values
            for (column in 0..9) {
                // Rounding the sum to a tenth keeps floating-point drift out of the headings and
                // lookup keys, so 2.1 + 7 × 0.1 is taken as 2.8.
                val currentValue = ((metersValue + column * 0.1) * 10).roundToInt() / 10.0
                
                // Only fill cells up to the maximum length
                if (currentValue <= maxLength) {
                    // Worked example: a longest tally of 6.3 m gives maxLength 6.3. Bands start at
                    // 0.1 through 6.1, and the last band fills only 6.1, 6.2 and 6.3, leaving its
                    // other seven columns empty and unbordered.
                    sheet.addCell(Label(column, currentRow, String.format("%.1f", currentValue), sharedBoldCellFormat))
                }
            }
            
            // Second row of this 1m range: counts
            currentRow++
            for (column in 0..9) {
                val currentValue = ((metersValue + column * 0.1) * 10).roundToInt() / 10.0
                
                // Only fill cells up to the maximum length
                if (currentValue <= maxLength) {
                    val roundedCurrentValue = (currentValue * 10).roundToInt() / 10.0
                    // The key uses the same tenth rounding as the map, so a tally of 2.44 m shows
                    // under the 2.4 heading.
                    val count = tallyMap[roundedCurrentValue]?.count ?: 0
                    // A zero count leaves the cell blank but still bordered, so the grid keeps its
                    // shape.
                    val cellContent = if (count > 0) count.toString() else ""
                    sheet.addCell(Label(column, currentRow, cellContent, sharedStandardCellFormat))
                }
            }
            
            // Each band uses two rows; the counter then moves to the heading row of the next band.
            metersValue += 1.0
            currentRow++
        }
        
        // Add comment if present
        if (!stocktake.comment.isNullOrBlank()) {
            // Leaves one blank row after the last band before Comment.
            currentRow++
            sheet.addCell(Label(0, currentRow, "Comment"))
            sheet.addCell(Label(2, currentRow, stocktake.comment))
        }
    }
    
    /**
     * Content-URI pack export. The details block and Exported Date are written before the style is
     * chosen, and the LIST body then starts two rows below Exported Date. Exceptions reach the
     * caller.
     */
    fun exportPackTally(
        stocktake: Stocktake, 
        packs: List<PackTally>, 
        uri: Uri, 
        exportStyle: PackExportStyle = PackExportStyle.LIST,
        deviceName: String = "",
        onExportSuccess: (() -> Unit)? = null
    ) {
        val outputStream = context.contentResolver.openOutputStream(uri)
        
        if (outputStream != null) {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Pack Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                // Create shared font instance
                val sharedFont = createStandardFont()
                
                // Write stocktake details
                val sharedCellFormat = WritableCellFormat(sharedFont)
                // Add exported date
                val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
                sheet.addCell(Label(0, exportDateRow, "Exported Date"))
                sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
                
                when (exportStyle) {
                    PackExportStyle.LIST -> {
                        exportPackTallyAsList(sheet, stocktake, packs, deviceName, exportDateRow + 2)
                    }
                    PackExportStyle.PER_STOCK -> {
                        exportPackTallyPerStock(sheet, stocktake, packs, deviceName)
                    }
                }
                
                workbook.write()
                workbook.close()
                onExportSuccess?.invoke()
            }
        }
    }
    
    /**
     * Writes a five-column pack list starting at startRow: the header, one row per pack in list
     * order, then a Total row that sums totalCount.
     */
    private fun exportPackTallyAsList(sheet: WritableSheet, stocktake: Stocktake, packs: List<PackTally>, deviceName: String, startRow: Int = 8) {
        // Write headers
        sheet.addCell(Label(0, startRow, "Product Name"))
        sheet.addCell(Label(1, startRow, "Pack Name"))
        sheet.addCell(Label(2, startRow, "PLU"))
        sheet.addCell(Label(3, startRow, "Comment"))
        sheet.addCell(Label(4, startRow, "Total Count"))
        
        // Write data rows
        packs.forEachIndexed { index, pack ->
            val row = startRow + 1 + index
            sheet.addCell(Label(0, row, pack.productName))
            sheet.addCell(Label(1, row, pack.packName))
            sheet.addCell(Label(2, row, pack.plu))
            sheet.addCell(Label(3, row, pack.comment ?: ""))
            // Counts are shown with one decimal, so 5 packs print as 5.0.
            sheet.addCell(Label(4, row, String.format("%.1f", pack.totalCount)))
        }
        
        // Add total row
        val totalRow = startRow + 1 + packs.size
        sheet.addCell(Label(0, totalRow, "Total"))
        val totalCount = packs.sumOf { it.totalCount }
        sheet.addCell(Label(4, totalRow, String.format("%.1f", totalCount)))

        // Column 0 is widened after the rows exist, using the header, the Total label and every
        // product name, so none is cut off.
        setColumnWidthForLongestText(
            sheet,
            0,
            listOf("Product Name", "Total") + packs.map { it.productName }
        )
    }
    
    /**
     * Content-URI scan export with the same layout as the Direct variant. Exceptions reach the
     * caller and a null stream does nothing.
     */
    fun exportScanTally(
        stocktake: Stocktake, 
        scanTallies: List<ScanTally>, 
        uri: Uri, 
        deviceName: String = "",
        onExportSuccess: (() -> Unit)? = null
    ) {
        val outputStream = context.contentResolver.openOutputStream(uri)
        
        if (outputStream != null) {
            outputStream.use { stream ->
                val workbook = Workbook.createWorkbook(stream)
                val sheet = workbook.createSheet("Scan Tally", 0)
                setLandscapeOrientation(sheet)
                applyCommonFormatting(sheet)
                
                // Create shared font instance
                val sharedFont = createStandardFont()
                val sharedCellFormat = WritableCellFormat(sharedFont)
                
                // Write stocktake details
                val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
                
                sheet.addCell(Label(0, exportDateRow, "Exported Date"))
                sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
                
                // Write scan tally section
                sheet.addCell(Label(0, exportDateRow + 1, "PLU"))
                sheet.addCell(Label(1, exportDateRow + 1, "Count"))
                
                var currentRow = exportDateRow + 2
                scanTallies.forEach { tally ->
                    sheet.addCell(Label(0, currentRow, tally.plu))
                    sheet.addCell(Label(1, currentRow, tally.count.toString()))
                    currentRow++
                }
                
                // Add total row
                sheet.addCell(Label(0, currentRow, "Total Unique Products"))
                sheet.addCell(Label(1, currentRow, scanTallies.size.toString()))
                currentRow++
                
                sheet.addCell(Label(0, currentRow, "Total Items Scanned"))
                val totalItems = scanTallies.sumOf { it.count }
                sheet.addCell(Label(1, currentRow, totalItems.toString()))
                
                workbook.write()
                workbook.close()
                onExportSuccess?.invoke()
            }
        }
    }
    
    /**
     * Lays out one printable page per PLU down a single sheet. Each page repeats the details
     * block, puts PLU and PLU Total in columns 6 and 8, lists that PLU's packs with a bold
     * subtotal, and ends with a row page break. groupBy keeps PLUs in order of first appearance
     * and keeps packs in their original order within each group.
     */
    private fun exportPackTallyPerStock(sheet: WritableSheet, stocktake: Stocktake, packs: List<PackTally>, deviceName: String) {
        // Create shared font instances
        val sharedFont = createStandardFont()
        val sharedCellFormat = WritableCellFormat(sharedFont)
        
        // Create bold cell format for PLU headers
        val sharedBoldFont = createBoldFont()
        val sharedBoldCellFormat = WritableCellFormat(sharedBoldFont)
        
        // Group packs by PLU
        val packsByPlu = packs.groupBy { it.plu }
        
        // pluNumber counts pages from 1 and is passed as the section number with no section count.
        // The Tally Number therefore reads tallyCount/page, for example #3/2 on the second PLU of
        // tally 3.
        var pluNumber = 0
        // Top row of the current page; each page moves it past its own page break.
        var currentRow = 0
        
        // Create a "page" for each PLU
        packsByPlu.forEach { (plu, pluPacks) ->
            pluNumber++
            
            // Write stocktake details for this PLU page
            val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat, currentRow, pluNumber)
            
            // Add PLU header and calculate subtotal
            val pluStartRow = currentRow + 2
            
            // Calculate PLU subtotal
            val pluSubtotal = pluPacks.sumOf { it.totalCount }
            // pluStartRow is two rows into the page, so PLU and PLU Total sit beside the Location
            // and Staff Names rows.
            sheet.addCell(Label(6, pluStartRow, "PLU", sharedCellFormat))
            sheet.addCell(Label(8, pluStartRow, plu, sharedCellFormat))
            sheet.addCell(Label(6, pluStartRow + 1, "PLU Total", sharedCellFormat))
            sheet.addCell(Label(8, pluStartRow + 1, String.format("%.1f", pluSubtotal), sharedCellFormat))
            
            var nextContentRow = exportDateRow
            
            sheet.addCell(Label(0, nextContentRow, "Exported Date"))
            sheet.addCell(Label(2, nextContentRow, LocalDateTime.now().format(dateTimeFormatter)))
            
            // Leaves a blank row between Exported Date and the bold PLU heading. The two
            // increments after the heading leave another blank row before the table header.
            nextContentRow += 2

            sheet.addCell(Label(0, nextContentRow, "PLU: $plu", sharedBoldCellFormat))
            nextContentRow++
            nextContentRow++
            // Write headers for this PLU's packs
            sheet.addCell(Label(0, nextContentRow, "Product Name"))
            sheet.addCell(Label(1, nextContentRow, "Pack Name"))
            sheet.addCell(Label(2, nextContentRow, "Total Count"))
            sheet.addCell(Label(3, nextContentRow, "Comment"))
            nextContentRow++
            // Write data rows for this PLU's packs
            pluPacks.forEach { pack ->
                sheet.addCell(Label(0, nextContentRow, pack.productName))
                sheet.addCell(Label(1, nextContentRow, pack.packName))
                sheet.addCell(Label(2, nextContentRow, String.format("%.1f", pack.totalCount)))
                sheet.addCell(Label(3, nextContentRow, pack.comment ?: ""))
                nextContentRow++
            }
            
            // Add PLU subtotal row
            sheet.addCell(Label(0, nextContentRow, "PLU Total", sharedBoldCellFormat))
            sheet.addCell(Label(2, nextContentRow, String.format("%.1f", pluSubtotal), sharedBoldCellFormat))
            
            // Add page break for printing
            sheet.addCell(Label(0, nextContentRow + 1, ""))
            // Worked rows for a first page with a device name and no end date: details 0 to 6,
            // Exported Date 7, PLU heading 9, table header 11, two packs on 12 and 13, PLU Total
            // 14, page break at 15, next page from 16.
            sheet.addRowPageBreak(nextContentRow + 1)
            
            currentRow = nextContentRow + 2
        }

        // A single width for column 0 has to fit the header, the subtotal label, every "PLU: x"
        // heading and every product name across all pages.
        setColumnWidthForLongestText(
            sheet,
            0,
            mutableListOf("Product Name", "PLU Total").apply {
                packsByPlu.forEach { (plu, pluPacks) ->
                    add("PLU: $plu")
                    addAll(pluPacks.map { it.productName })
                }
            }
        )
    }
    
    /**
     * cellFormat may be null, in which case the labels use the library default format. startRow
     * lets per-PLU pages stack this block down a single sheet. Returns the first row below the
     * block, where Exported Date goes.
     */
    private fun writeBasicDetails(sheet: WritableSheet, stocktake: Stocktake, deviceName: String = "", cellFormat: WritableCellFormat? = null, startRow: Int = 0, sectionNumber: Int = 1, sectionCount: Int? = null): Int {
        // Rows are offsets from startRow: the heading, Name, Location, Staff Names and Start Date
        // fill startRow to startRow+4, with labels in column 0 and values in column 2.
        sheet.addCell(Label(0, startRow, "Stocktake Details", cellFormat))
        sheet.addCell(Label(0, startRow + 1, "Name", cellFormat))
        sheet.addCell(Label(2, startRow + 1, stocktake.name, cellFormat))
        sheet.addCell(Label(0, startRow + 2, "Location", cellFormat))
        sheet.addCell(Label(2, startRow + 2, stocktake.location ?: "", cellFormat))
        sheet.addCell(Label(0, startRow + 3, "Staff Names", cellFormat))
        sheet.addCell(Label(2, startRow + 3, stocktake.staffNames, cellFormat))
        sheet.addCell(Label(0, startRow + 4, "Start Date", cellFormat))
        sheet.addCell(Label(2, startRow + 4, stocktake.startDateTime.format(dateTimeFormatter), cellFormat))
        
        // Example from startRow 0: with no end date, Device Name is on 5, Tally Number on 6 and
        // the return value is 7. With an end date, each moves down one and 8 is returned.
        var currentRow = startRow + 5
        stocktake.endDateTime?.let { endDate ->
            sheet.addCell(Label(0, currentRow, "End Date", cellFormat))
            sheet.addCell(Label(2, currentRow, endDate.format(dateTimeFormatter), cellFormat))
            currentRow++
        }
        
        // Add device name and tally number (the device name row is kept even when blank)
        if (deviceName.isNotBlank()) {
            sheet.addCell(Label(0, currentRow, "Device Name", cellFormat))
            sheet.addCell(Label(2, currentRow, deviceName, cellFormat))
        }
        currentRow++
        sheet.addCell(Label(0, currentRow, "Tally Number", cellFormat))
        // With a section count the text reads section/count, for example #2/5. Without one it
        // reads tallyCount/section, so callers that keep the default section of 1 show #3/1 for
        // tally 3.
        val tallyDisplay = if (sectionCount != null) {
            "#$sectionNumber/$sectionCount"
        } else {
            "#${stocktake.tallyCount}/$sectionNumber"
        }
        sheet.addCell(Label(2, currentRow, tallyDisplay, cellFormat))
        return currentRow + 1
    }
    
    /**
     * Fixed-row details block for the tally chart, with no device or tally rows; the chart writes
     * those beside the block in columns 6 and 8. End Date takes row 5 only when it is set.
     */
    private fun writeBasicDetailsForChart(sheet: WritableSheet, stocktake: Stocktake, cellFormat: WritableCellFormat) {
        sheet.addCell(Label(0, 0, "Stocktake Details", cellFormat))
        sheet.addCell(Label(0, 1, "Name", cellFormat))
        sheet.addCell(Label(2, 1, stocktake.name, cellFormat))
        sheet.addCell(Label(0, 2, "Location", cellFormat))
        sheet.addCell(Label(2, 2, stocktake.location ?: "", cellFormat))
        sheet.addCell(Label(0, 3, "Staff Names", cellFormat))
        sheet.addCell(Label(2, 3, stocktake.staffNames, cellFormat))
        sheet.addCell(Label(0, 4, "Start Date", cellFormat))
        sheet.addCell(Label(2, 4, stocktake.startDateTime.format(dateTimeFormatter), cellFormat))
        
        // End Date goes on row 5 when present
        stocktake.endDateTime?.let { endDate ->
            sheet.addCell(Label(0, 5, "End Date", cellFormat))
            sheet.addCell(Label(2, 5, endDate.format(dateTimeFormatter), cellFormat))
        }
    }
    
    /**
     * Builds a count-tally workbook in memory and returns its bytes. The layout matches
     * exportCountTally, but the updated-version marker also requires isUpdate to be true.
     */
    fun generateCountTallyExcelToByteArray(
        stocktake: Stocktake, 
        count: Int,
        deviceName: String = "",
        isUpdate: Boolean = false
    ): ByteArray {
        // The workbook writes into a growable in-memory buffer, so nothing needs opening or
        // releasing beyond the workbook itself.
        val outputStream = java.io.ByteArrayOutputStream()
        val workbook = Workbook.createWorkbook(outputStream)
        val sheet = workbook.createSheet("Count Tally", 0)
        setLandscapeOrientation(sheet)
        applyCommonFormatting(sheet)
        
        // Create shared font instance
        val sharedFont = createStandardFont()
        val sharedCellFormat = WritableCellFormat(sharedFont)
        
        // Write stocktake details
        sheet.addCell(Label(0, 0, "Stocktake Details", sharedCellFormat))
        sheet.addCell(Label(0, 1, "Name", sharedCellFormat))
        sheet.addCell(Label(2, 1, stocktake.name, sharedCellFormat))
        sheet.addCell(Label(0, 2, "Location", sharedCellFormat))
        sheet.addCell(Label(2, 2, stocktake.location ?: "", sharedCellFormat))
        sheet.addCell(Label(0, 3, "Staff Names", sharedCellFormat))
        sheet.addCell(Label(2, 3, stocktake.staffNames ?: "", sharedCellFormat))
        sheet.addCell(Label(0, 4, "Start Date", sharedCellFormat))
        sheet.addCell(Label(2, 4, stocktake.startDateTime.format(dateTimeFormatter), sharedCellFormat))
        
        var currentRow = 5
        stocktake.endDateTime?.let { endDate ->
            sheet.addCell(Label(0, currentRow, "End Date", sharedCellFormat))
            sheet.addCell(Label(2, currentRow, endDate.format(dateTimeFormatter), sharedCellFormat))
            currentRow++
        }
        
        // Add device name and tally number (the device name row is kept even when blank)
        if (deviceName.isNotBlank()) {
            sheet.addCell(Label(0, currentRow, "Device Name", sharedCellFormat))
            sheet.addCell(Label(2, currentRow, deviceName, sharedCellFormat))
        }
        currentRow++
        sheet.addCell(Label(0, currentRow, "Tally Number", sharedCellFormat))
        sheet.addCell(Label(2, currentRow, "#${stocktake.tallyCount}", sharedCellFormat))
        currentRow++
        sheet.addCell(Label(0, currentRow, "Exported Date"))
        sheet.addCell(Label(2, currentRow, LocalDateTime.now().format(dateTimeFormatter)))
        currentRow++
        
        // Add update marker if this is an update
        if (isUpdate && stocktake.exportedDateTime != null && stocktake.needsReExport) {
            val boldFont = createBoldFont()
            val boldCellFormat = WritableCellFormat(boldFont)
            sheet.addCell(Label(0, currentRow, "Updated Version", boldCellFormat))
            sheet.addCell(Label(2, currentRow, "Yes - Previously exported on ${stocktake.exportedDateTime?.format(dateTimeFormatter)}", boldCellFormat))
            currentRow++
        }
        
        sheet.addCell(Label(0, currentRow, "PLU"))
        sheet.addCell(Label(2, currentRow, stocktake.plu ?: ""))
        currentRow++
        
        // Add comment if present
        if (!stocktake.comment.isNullOrBlank()) {
            sheet.addCell(Label(0, currentRow, "Comment"))
            sheet.addCell(Label(2, currentRow, stocktake.comment))
            currentRow++
        }
        currentRow++
        
        // Write count
        sheet.addCell(Label(0, currentRow, "Count"))
        sheet.addCell(Label(1, currentRow, count.toString()))
        
        // Write PLU and count in alternate positions
        sheet.addCell(Label(6, 2, "PLU", sharedCellFormat))
        sheet.addCell(Label(8, 2, stocktake.plu ?: "", sharedCellFormat))
        sheet.addCell(Label(6, 3, "Count", sharedCellFormat))
        sheet.addCell(Label(8, 3, count.toString(), sharedCellFormat))
        
        workbook.write()
        workbook.close()
        // toByteArray returns a copy of the buffer, so the array stays independent of the stream.
        return outputStream.toByteArray()
    }
    
    /**
     * In-memory length export. The LIST branch repeats the list layout inline so it can fit the
     * updated-version marker under Exported Date; the TALLY_CHART branch uses the shared chart
     * helper and never shows the marker.
     */
    fun generateLengthTallyExcelToByteArray(
        stocktake: Stocktake, 
        tallies: List<LengthTally>, 
        exportStyle: LengthExportStyle = LengthExportStyle.TALLY_CHART,
        deviceName: String = "",
        isUpdate: Boolean = false
    ): ByteArray {
        val outputStream = java.io.ByteArrayOutputStream()
        val workbook = Workbook.createWorkbook(outputStream)
        val sheet = workbook.createSheet("Length Tally", 0)
        setLandscapeOrientation(sheet)
        applyCommonFormatting(sheet)
        
        when (exportStyle) {
            LengthExportStyle.LIST -> {
                // Create shared font instance
                val sharedFont = createStandardFont()
                val sharedCellFormat = WritableCellFormat(sharedFont)
                
                val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
                sheet.addCell(Label(0, exportDateRow, "Exported Date"))
                sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
                
                // Example with no marker: Exported Date on 7 leaves row 8 blank, the header goes
                // on 9 and tallies start at 10. A marker on row 8 moves all of these down by one.
                var currentRow = exportDateRow + 1
                if (isUpdate && stocktake.exportedDateTime != null && stocktake.needsReExport) {
                    val boldFont = createBoldFont()
                    val boldCellFormat = WritableCellFormat(boldFont)
                    sheet.addCell(Label(0, currentRow, "Updated Version", boldCellFormat))
                    sheet.addCell(Label(2, currentRow, "Yes - Previously exported on ${stocktake.exportedDateTime?.format(dateTimeFormatter)}", boldCellFormat))
                    currentRow++
                }
                currentRow++
                
                sheet.addCell(Label(0, currentRow, "Length (m)"))
                sheet.addCell(Label(1, currentRow, "Count"))
                sheet.addCell(Label(2, currentRow, "Total Length (m)"))
                currentRow++
                
                var listRow = currentRow
                tallies.forEach { tally ->
                    sheet.addCell(Label(0, listRow, String.format("%.1f", tally.length)))
                    sheet.addCell(Label(1, listRow, tally.count.toString()))
                    sheet.addCell(Label(2, listRow, String.format("%.1f", tally.length * tally.count)))
                    listRow++
                }
                
                sheet.addCell(Label(0, listRow, "Total"))
                val totalLength = tallies.sumOf { it.length * it.count }
                sheet.addCell(Label(2, listRow, String.format("%.1f", totalLength)))
                listRow++
                
                if (!stocktake.comment.isNullOrBlank()) {
                    listRow++
                    sheet.addCell(Label(0, listRow, "Comment"))
                    sheet.addCell(Label(2, listRow, stocktake.comment))
                }
            }
            LengthExportStyle.TALLY_CHART -> {
                exportLengthTallyAsChart(sheet, stocktake, tallies, deviceName)
            }
        }
        
        workbook.write()
        workbook.close()
        return outputStream.toByteArray()
    }
    
    /**
     * In-memory pack export: details block, Exported Date, the optional updated-version marker,
     * then the body for the chosen style.
     */
    fun generatePackTallyExcelToByteArray(
        stocktake: Stocktake, 
        packs: List<PackTally>, 
        exportStyle: PackExportStyle = PackExportStyle.LIST,
        deviceName: String = "",
        isUpdate: Boolean = false
    ): ByteArray {
        val outputStream = java.io.ByteArrayOutputStream()
        val workbook = Workbook.createWorkbook(outputStream)
        val sheet = workbook.createSheet("Pack Tally", 0)
        setLandscapeOrientation(sheet)
        applyCommonFormatting(sheet)
        
        // Create shared font instance
        val sharedFont = createStandardFont()
        val sharedCellFormat = WritableCellFormat(sharedFont)
        
        // Write stocktake details
        // Add exported date
        val exportDateRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
        sheet.addCell(Label(0, exportDateRow, "Exported Date"))
        sheet.addCell(Label(2, exportDateRow, LocalDateTime.now().format(dateTimeFormatter)))
        
        var currentRow = exportDateRow + 1
        // Add update marker if this is an update
        if (isUpdate && stocktake.exportedDateTime != null && stocktake.needsReExport) {
            val boldFont = createBoldFont()
            val boldCellFormat = WritableCellFormat(boldFont)
            sheet.addCell(Label(0, currentRow, "Updated Version", boldCellFormat))
            sheet.addCell(Label(2, currentRow, "Yes - Previously exported on ${stocktake.exportedDateTime?.format(dateTimeFormatter)}", boldCellFormat))
            currentRow++
        }
        
        when (exportStyle) {
            PackExportStyle.LIST -> {
                // currentRow + 1 leaves one blank row. With no marker this equals exportDateRow +
                // 2, the same start the stream variants use.
                exportPackTallyAsList(sheet, stocktake, packs, deviceName, currentRow + 1)
            }
            PackExportStyle.PER_STOCK -> {
                exportPackTallyPerStock(sheet, stocktake, packs, deviceName)
            }
        }
        
        workbook.write()
        workbook.close()
        return outputStream.toByteArray()
    }
    
    /**
     * In-memory scan export. Unlike the stream variants, it leaves a blank row, or the marker
     * followed by a blank row, between Exported Date and the PLU/Count header.
     */
    fun generateScanTallyExcelToByteArray(
        stocktake: Stocktake,
        scanTallies: List<ScanTally>,
        deviceName: String = "",
        isUpdate: Boolean = false
    ): ByteArray {
        val outputStream = java.io.ByteArrayOutputStream()
        val workbook = Workbook.createWorkbook(outputStream)
        val sheet = workbook.createSheet("Scan Tally", 0)
        setLandscapeOrientation(sheet)
        applyCommonFormatting(sheet)
        
        // Create shared font instance
        val sharedFont = createStandardFont()
        val sharedCellFormat = WritableCellFormat(sharedFont)
        
        // Write stocktake details
        var currentRow = writeBasicDetails(sheet, stocktake, deviceName, sharedCellFormat)
        sheet.addCell(Label(0, currentRow, "Exported Date"))
        sheet.addCell(Label(2, currentRow, LocalDateTime.now().format(dateTimeFormatter)))
        
        currentRow++
        
        // Add update marker if this is an update
        if (isUpdate && stocktake.exportedDateTime != null && stocktake.needsReExport) {
            val boldFont = createBoldFont()
            val boldCellFormat = WritableCellFormat(boldFont)
            sheet.addCell(Label(0, currentRow, "Updated Version", boldCellFormat))
            sheet.addCell(Label(2, currentRow, "Yes - Previously exported on ${stocktake.exportedDateTime?.format(dateTimeFormatter)}", boldCellFormat))
            currentRow++
        }
        // This increment is unconditional, so a blank row precedes the header whether or not the
        // marker was written.
        currentRow++
        
        // Write scan tally section
        sheet.addCell(Label(0, currentRow, "PLU"))
        sheet.addCell(Label(1, currentRow, "Count"))
        currentRow++
        
        var scanRow = currentRow
        scanTallies.forEach { tally ->
            sheet.addCell(Label(0, scanRow, tally.plu))
            sheet.addCell(Label(1, scanRow, tally.count.toString()))
            scanRow++
        }
        
        // Add total row
        sheet.addCell(Label(0, scanRow, "Total Unique Products"))
        sheet.addCell(Label(1, scanRow, scanTallies.size.toString()))
        scanRow++
        
        sheet.addCell(Label(0, scanRow, "Total Items Scanned"))
        val totalItems = scanTallies.sumOf { it.count }
        sheet.addCell(Label(1, scanRow, totalItems.toString()))
        
        workbook.write()
        workbook.close()
        return outputStream.toByteArray()
    }

    /**
     * Sanitises names the same way as generateFilename, but uses a fixed FullConsolidated type and
     * adds no tally-count suffix.
     */
    fun generateFullConsolidatedFilename(stocktakeName: String, deviceName: String): String {
        val dateFormatter = DateTimeFormatter.ofPattern("yyMMdd")
        val currentDate = LocalDateTime.now().format(dateFormatter)
        val sanitizedTallyName = stocktakeName
            .replace(Regex("[^a-zA-Z0-9\\s-]"), "")
            .replace(Regex("\\s+"), "-")
            .take(50)
        val sanitizedDeviceName = deviceName
            .replace(Regex("[^a-zA-Z0-9\\s-]"), "")
            .replace(Regex("\\s+"), "-")
            .take(20)
        val deviceSuffix = if (sanitizedDeviceName.isNotBlank()) "-$sanitizedDeviceName" else ""
        return "$currentDate-$sanitizedTallyName$deviceSuffix-FullConsolidated.xls"
    }

    /**
     * Stacks one page per PluSection on a single sheet. Each page carries the parent stocktake's
     * details block, a header summary, the section's detail rows and a bold PLU Total, followed by
     * a page break. The totals arrive precomputed in each section and are only formatted here.
     */
    fun generateFullStocktakeConsolidatedExcelToByteArray(
        parentStocktake: Stocktake,
        sections: List<PluSection>,
        deviceName: String = ""
    ): ByteArray {
        val outputStream = java.io.ByteArrayOutputStream()
        val workbook = Workbook.createWorkbook(outputStream)
        val sheet = workbook.createSheet("Full Stocktake", 0)
        setLandscapeOrientation(sheet)
        applyCommonFormatting(sheet)

        val sharedFont = createStandardFont()
        val sharedCellFormat = WritableCellFormat(sharedFont)
        val sharedBoldFont = createBoldFont()
        val sharedBoldCellFormat = WritableCellFormat(sharedBoldFont)

        var currentRow = 0

        // Passing sectionCount to writeBasicDetails makes each page's Tally Number read
        // page/total, for example #2/5.
        val sectionCount = sections.size
        var pluNumber = 0

        // Each section starts at currentRow, which the previous page left two rows below its PLU
        // Total.
        sections.forEach { section ->
            pluNumber++
            val pluSubtotal = section.pluProductTotal

            val exportDateRow = writeBasicDetails(
                sheet,
                parentStocktake,
                deviceName,
                sharedCellFormat,
                currentRow,
                pluNumber,
                sectionCount
            )

            // Puts PLU and PLU Total in columns 6 and 8 on rows currentRow+2 and currentRow+3,
            // beside the details block, so it must receive the same page start as
            // writeBasicDetails.
            writePluHeaderSummary(
                sheet,
                currentRow,
                section.displayPlu,
                pluSubtotal,
                section,
                sharedCellFormat
            )

            // Exported Date sits below the details block, under its Tally Number row.
            var nextContentRow = exportDateRow

            sheet.addCell(Label(0, nextContentRow, "Exported Date"))
            sheet.addCell(
                Label(2, nextContentRow, LocalDateTime.now().format(dateTimeFormatter))
            )

            nextContentRow += 2

            sheet.addCell(
                Label(0, nextContentRow, "PLU: ${section.displayPlu}", sharedBoldCellFormat)
            )
            nextContentRow++
            nextContentRow++

            sheet.addCell(Label(0, nextContentRow, "Product"))
            sheet.addCell(Label(1, nextContentRow, "Type"))
            sheet.addCell(Label(2, nextContentRow, "Location"))
            sheet.addCell(Label(3, nextContentRow, "Pack"))
            sheet.addCell(Label(4, nextContentRow, "Total"))
            sheet.addCell(Label(5, nextContentRow, "Comment"))
            nextContentRow++

            section.rows.forEach { row ->
                sheet.addCell(Label(0, nextContentRow, row.product))
                sheet.addCell(Label(1, nextContentRow, row.type))
                sheet.addCell(Label(2, nextContentRow, row.location))
                sheet.addCell(Label(3, nextContentRow, row.pack))
                // The total's text depends on the row type: Length and Pack rows always show one
                // decimal, while other rows drop the decimal when the value is whole and the
                // section has no pack decimals.
                sheet.addCell(Label(4, nextContentRow, formatConsolidatedRowTotal(row, section)))
                sheet.addCell(Label(5, nextContentRow, row.comment))
                nextContentRow++
            }

            sheet.addCell(Label(0, nextContentRow, "PLU Total", sharedBoldCellFormat))
            sheet.addCell(
                Label(4, nextContentRow, formatConsolidatedPluTotal(pluSubtotal, section), sharedBoldCellFormat)
            )

            // No blank label is written on the break row here, unlike the per-stock pack layout;
            // the next page still starts two rows below PLU Total.
            sheet.addRowPageBreak(nextContentRow + 1)

            currentRow = nextContentRow + 2
        }

        setColumnWidthForLongestText(
            sheet,
            0,
            mutableListOf("Product", "PLU Total").apply {
                sections.forEach { section ->
                    add("PLU: ${section.displayPlu}")
                    addAll(section.rows.map { it.product })
                }
            }
        )

        workbook.write()
        workbook.close()
        return outputStream.toByteArray()
    }

    /**
     * Writes the two summary lines two and three rows below a page's start. It uses the same
     * formatter as the bottom PLU Total row, so both show identical text.
     */
    private fun writePluHeaderSummary(
        sheet: WritableSheet,
        sectionStartRow: Int,
        displayPlu: String,
        pluTotal: Double,
        section: PluSection,
        sharedCellFormat: WritableCellFormat
    ) {
        val pluStartRow = sectionStartRow + 2
        val totalRow = sectionStartRow + 3

        sheet.addCell(Label(6, pluStartRow, "PLU", sharedCellFormat))
        sheet.addCell(Label(8, pluStartRow, displayPlu, sharedCellFormat))
        sheet.addCell(Label(6, totalRow, "PLU Total", sharedCellFormat))
        sheet.addCell(
            Label(8, totalRow, formatConsolidatedPluTotal(pluTotal, section), sharedCellFormat)
        )
    }

    private fun formatConsolidatedPluTotal(
        total: Double,
        section: PluSection
    ): String {
        // Example: 12.0 in a section without pack decimals prints 12, 12.5 prints 12.5, and 12.0
        // in a section with pack decimals prints 12.0. toLong is exact here because only whole
        // values reach it.
        return if (!section.hasPackDecimals && total % 1.0 == 0.0) {
            total.toLong().toString()
        } else {
            String.format("%.1f", total)
        }
    }

    private fun formatConsolidatedRowTotal(
        row: ConsolidatedDetailRow,
        section: PluSection
    ): String {
        // Type names are matched exactly, case included. Any other type falls through to the
        // section rule, so a whole 7.0 can print as 7.
        return when (row.type) {
            "Length" -> String.format("%.1f", row.total)
            "Pack" -> String.format("%.1f", row.total)
            else -> formatConsolidatedPluTotal(row.total, section)
        }
    }
}
