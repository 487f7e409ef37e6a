/*
 * Builds complete, self-contained HTML report documents as strings for a Stocktake and its
 * tallies: a single count, length tallies, pack tallies and scan tallies. Each public method
 * computes any totals from the list it is given, renders one row per item with joinToString, and
 * places everything into a template with inline CSS and a print media block. The length and pack
 * entry points only choose a private builder by export style. Every report uses the same date
 * formatter for the stocktake dates and the footer timestamp. The timestamp is read from the clock
 * at the moment of the call, so identical inputs still give different output.
 */
package net.braletec.app.stocktake.util

import android.content.Context
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Each method depends only on its arguments, the shared formatter and the current time, so one
 * instance can build any number of reports in any order.
 */
class HtmlPrinter(private val context: Context) {
    
    /**
     * Formats the day first, then the month and a four-digit year, followed by 24-hour hours and
     * minutes with no seconds. DateTimeFormatter is immutable, so one instance can be reused
     * across every call.
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /**
     * The count is printed exactly as passed in; nothing here derives it from the stocktake. A
     * null location prints N/A, and the End Date row is left out entirely while endDateTime is
     * null.
     */
    fun generateCountTallyHtml(stocktake: Stocktake, count: Int): String {
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>Count Tally - ${stocktake.name}</title>
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    .header { text-align: center; margin-bottom: 30px; }
                    .details { margin-bottom: 30px; }
                    .details table { width: 100%; border-collapse: collapse; }
                    .details td { padding: 8px; border-bottom: 1px solid #ddd; }
                    .details td:first-child { font-weight: bold; width: 30%; }
                    .count-section { text-align: center; margin-top: 40px; }
                    .count-value { font-size: 48px; font-weight: bold; color: #2196F3; }
                    .footer { margin-top: 50px; text-align: center; font-size: 12px; color: #666; }
                    @media print {
                        body { margin: 0; }
                        .no-print { display: none; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>Count Tally Report</h1>
                </div>
                
                <div class="details">
                    <table>
                        <tr><td>Name:</td><td>${stocktake.name}</td></tr>
                        <tr><td>Location:</td><td>${stocktake.location ?: "N/A"}</td></tr>
                        <tr><td>Staff Names:</td><td>${stocktake.staffNames}</td></tr>
                        <tr><td>Start Date:</td><td>${stocktake.startDateTime.format(dateTimeFormatter)}</td></tr>
                        ${if (stocktake.endDateTime != null) "<tr><td>End Date:</td><td>${stocktake.endDateTime!!.format(dateTimeFormatter)}</td></tr>" else ""}
                    </table>
                </div>
                
                <div class="count-section">
                    <h2>Total Count</h2>
                    <div class="count-value">$count</div>
                </div>
                
                <div class="footer">
                    <p>Generated on ${LocalDateTime.now().format(dateTimeFormatter)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Uses the chart layout when no style is passed.
     */
    fun generateLengthTallyHtml(stocktake: Stocktake, tallies: List<LengthTally>, exportStyle: LengthExportStyle = LengthExportStyle.TALLY_CHART): String {
        // The when is an expression with no else branch, so adding a LengthExportStyle constant
        // will not compile until it gets a builder here.
        return when (exportStyle) {
            LengthExportStyle.LIST -> generateLengthTallyListHtml(stocktake, tallies)
            LengthExportStyle.TALLY_CHART -> generateLengthTallyChartHtml(stocktake, tallies)
        }
    }
    
    /**
     * Lists the tallies in the order received, one row per entry, followed by a totals row. The
     * same totalLength feeds both the details table and that totals row.
     */
    private fun generateLengthTallyListHtml(stocktake: Stocktake, tallies: List<LengthTally>): String {
        // Sums length times count over all entries. For example, (2.4, 3) and (3.0, 2) give 7.2 +
        // 6.0 = 13.2, printed as 13.2m; an empty list gives 0.0.
        val totalLength = tallies.sumOf { it.length * it.count }
        
        // Rows are joined with no separator. String.format without a locale uses the device
        // default, so the decimal mark may be a comma. Each row is trimIndented on its own, which
        // leaves some of its lines at column zero. When the list is non-empty, the outer
        // trimIndent therefore finds no common indent to strip; browsers ignore the extra
        // whitespace.
        val tallyRows = tallies.joinToString("") { tally ->
            """
                <tr>
                    <td>${String.format("%.1f", tally.length)}m</td>
                    <td>${tally.count}</td>
                    <td>${String.format("%.1f", tally.length * tally.count)}m</td>
                </tr>
            """.trimIndent()
        }
        
        // The totals row sums the counts inline next to the precomputed total length; counts 3 and
        // 2 show 5.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>${stocktake.name}</title>
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    .header { text-align: center; margin-bottom: 30px; }
                    .tally-count { text-align: center; margin-bottom: 10px; font-size: 18px; font-weight: bold; color: #666; }
                    .details { margin-bottom: 30px; }
                    .details table { width: 100%; border-collapse: collapse; }
                    .details td { padding: 8px; border-bottom: 1px solid #ddd; }
                    .details td:first-child { font-weight: bold; width: 30%; }
                    .tally-table { width: 100%; border-collapse: collapse; margin-top: 20px; }
                    .tally-table th, .tally-table td { padding: 12px; text-align: center; border: 1px solid #ddd; }
                    .tally-table th { background-color: #f5f5f5; font-weight: bold; }
                    .total-row { font-weight: bold; background-color: #f0f8ff; }
                    .footer { margin-top: 50px; text-align: center; font-size: 12px; color: #666; }
                    @media print {
                        body { margin: 0; }
                        .no-print { display: none; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>${stocktake.name}</h1>
                </div>
                
                <div class="tally-count">
                    Tally Count #${stocktake.tallyCount}
                </div>
                
                <div class="details">
                    <table>
                        <tr><td>Location:</td><td>${stocktake.location ?: "N/A"}</td></tr>
                        <tr><td>Staff Names:</td><td>${stocktake.staffNames}</td></tr>
                        <tr><td>Start Date:</td><td>${stocktake.startDateTime.format(dateTimeFormatter)}</td></tr>
                        ${if (stocktake.endDateTime != null) "<tr><td>End Date:</td><td>${stocktake.endDateTime!!.format(dateTimeFormatter)}</td></tr>" else ""}
                        <tr><td>Total Length:</td><td>${String.format("%.1f", totalLength)}m</td></tr>
                    </table>
                </div>
                
                <table class="tally-table">
                    <thead>
                        <tr>
                            <th>Length (m)</th>
                            <th>Count</th>
                            <th>Total Length (m)</th>
                        </tr>
                    </thead>
                    <tbody>
                        $tallyRows
                        <tr class="total-row">
                            <td>Total</td>
                            <td>${tallies.sumOf { it.count }}</td>
                            <td>${String.format("%.1f", totalLength)}m</td>
                        </tr>
                    </tbody>
                </table>
                
                <div class="footer">
                    <p>Generated on ${LocalDateTime.now().format(dateTimeFormatter)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }
    
    /**
     * Lays out a grid of every length in 0.1 steps from 0.1 up to maxLength, ten per row. Each
     * group has a header row of lengths above a row of counts. Lengths with no tally, or with a
     * count of zero, show an empty cell. Unlike the list layout, this one also shows the stocktake
     * PLU.
     */
    private fun generateLengthTallyChartHtml(stocktake: Stocktake, tallies: List<LengthTally>): String {
        // Uses the raw lengths, so the total also includes entries that fall outside the grid or
        // share a rounded key.
        val totalLength = tallies.sumOf { it.length * it.count }
        // The grid always reaches at least 6.0. An empty list therefore still produces six pairs
        // of rows, and a longest tally of 6.3 stretches the grid to 6.3.
        val maxLength = maxOf(6.0, tallies.maxOfOrNull { it.length } ?: 0.0)
        
        // Create a map for quick lookup of tally counts
        val tallyMap = tallies.associateBy { (it.length * 10).roundToInt() / 10.0 }
        
        // Generate all rows
        val allRows = mutableListOf<String>()
        
        // currentLength is the first length of each group of ten: 0.1, 1.1, 2.1 and so on. Each
        // group therefore covers 0.1 to 1.0, then 1.1 to 2.0, and so on. Repeated double addition
        // drifts slightly, which is why every cell length is rounded to tenths below.
        var currentLength = 0.1
        // With maxLength 6.0, the starts 0.1 through 5.1 pass and 6.1 stops the loop. That gives
        // six groups, the last ending exactly at 6.0.
        while (currentLength <= maxLength) {
            // Length header row: ten lengths in steps of 0.1
            val headerRow = (0..9).joinToString("") { tenths ->
                val length = ((currentLength + tenths * 0.1) * 10).roundToInt() / 10.0
                // Lengths past maxLength still get an empty header cell, so every row keeps ten
                // columns and the grid stays aligned. With maxLength 6.3, the last row shows 6.1,
                // 6.2, 6.3 and seven blanks.
                if (length <= maxLength) {
                    "<th>${String.format("%.1f", length)}</th>"
                } else {
                    "<th></th>"
                }
            }
            
            // Count row
            val countRow = (0..9).joinToString("") { tenths ->
                val length = ((currentLength + tenths * 0.1) * 10).roundToInt() / 10.0
                if (length <= maxLength) {
                    val lengthKey = (length * 10).roundToInt() / 10.0
                    // tallyMap keys are tally lengths rounded to tenths in the same way as the
                    // cell length, which lets the double values match exactly. Two tallies that
                    // round to the same tenth share a key, and associateBy keeps only the later
                    // one. The chart then shows that one count, while totalLength includes both.
                    val tally = tallyMap[lengthKey]
                    // A length with no tally gives 0, and 0 renders as an empty cell rather than a
                    // zero.
                    val count = tally?.count ?: 0
                    "<td>${if (count > 0) count.toString() else ""}</td>"
                } else {
                    "<td></td>"
                }
            }
            
            // Each group appends its header row and then its count row, so the table alternates
            // lengths and counts. The CSS styles these rows through their class names.
            allRows.add("<tr class='length-header'>$headerRow</tr>")
            allRows.add("<tr class='count-row'>$countRow</tr>")
            
            // Steps by a whole unit to start the next group of ten tenths.
            currentLength += 1.0
        }
        
        // Joins the row pairs with newlines into a single tbody with no thead, since every other
        // row already acts as a header.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>${stocktake.name}</title>
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    .header { text-align: center; margin-bottom: 30px; }
                    .tally-count { text-align: center; margin-bottom: 10px; font-size: 18px; font-weight: bold; color: #666; }
                    .details { margin-bottom: 30px; }
                    .details table { width: 100%; border-collapse: collapse; }
                    .details td { padding: 8px; border-bottom: 1px solid #ddd; }
                    .details td:first-child { font-weight: bold; width: 30%; }
                    .chart-table { width: 100%; border-collapse: collapse; margin-top: 20px; }
                    .chart-table th, .chart-table td { padding: 8px; text-align: center; border: 1px solid #ddd; min-width: 40px; }
                    .chart-table th { background-color: #f5f5f5; font-weight: bold; }
                    .length-header th { background-color: #e3f2fd; }
                    .count-row td { background-color: #fff; }
                    .footer { margin-top: 50px; text-align: center; font-size: 12px; color: #666; }
                    @media print {
                        body { margin: 0; }
                        .no-print { display: none; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>${stocktake.name}</h1>
                </div>
                
                <div class="tally-count">
                    Tally Count #${stocktake.tallyCount}
                </div>
                
                <div class="details">
                    <table>
                        <tr><td>Location:</td><td>${stocktake.location ?: "N/A"}</td></tr>
                        <tr><td>Staff Names:</td><td>${stocktake.staffNames}</td></tr>
                        <tr><td>Start Date:</td><td>${stocktake.startDateTime.format(dateTimeFormatter)}</td></tr>
                        ${if (stocktake.endDateTime != null) "<tr><td>End Date:</td><td>${stocktake.endDateTime!!.format(dateTimeFormatter)}</td></tr>" else ""}
                        <tr><td>PLU:</td><td>${stocktake.plu ?: "N/A"}</td></tr>
                        <tr><td>Total Length:</td><td>${String.format("%.1f", totalLength)}m</td></tr>
                    </table>
                </div>
                
                <table class="chart-table">
                    <tbody>
                        ${allRows.joinToString("\n")}
                    </tbody>
                </table>
                
                <div class="footer">
                    <p>Generated on ${LocalDateTime.now().format(dateTimeFormatter)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Uses the flat list layout by default; the per-stock layout groups packs by PLU into one
     * printed section per PLU. The when has no else branch, so a new PackExportStyle constant
     * needs a builder here before it compiles.
     */
    fun generatePackTallyHtml(stocktake: Stocktake, packs: List<PackTally>, exportStyle: PackExportStyle = PackExportStyle.LIST): String {
        return when (exportStyle) {
            PackExportStyle.LIST -> generatePackTallyListHtml(stocktake, packs)
            PackExportStyle.PER_STOCK -> generatePackTallyPerStockHtml(stocktake, packs)
        }
    }
    
    /**
     * A blank or default deviceName leaves the Device Name row out. Rows follow the list order,
     * each showing a PLU and its count.
     */
    fun generateScanTallyHtml(stocktake: Stocktake, scanTallies: List<ScanTally>, deviceName: String = ""): String {
        // Counts list entries, not distinct PLUs. It matches the number of unique products only
        // when each PLU appears once in scanTallies.
        val totalUniqueProducts = scanTallies.size
        // Sums the counts; entries with counts 4, 1 and 2 give 7 items scanned, while the unique
        // product figure is 3.
        val totalScans = scanTallies.sumOf { it.count }
        
        // Rows are concatenated in the list's order with no separator; no sorting or merging of
        // repeated PLUs happens here.
        val scanRows = scanTallies.joinToString("") { scanTally ->
            """
                <tr>
                    <td>${scanTally.plu}</td>
                    <td>${scanTally.count}</td>
                </tr>
            """.trimIndent()
        }
        
        // Both totals appear twice: once in the details table, and again as two totals rows under
        // the scan table.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>Scan Tally - ${stocktake.name}</title>
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    .header { text-align: center; margin-bottom: 30px; }
                    .details { margin-bottom: 30px; }
                    .details table { width: 100%; border-collapse: collapse; }
                    .details td { padding: 8px; border-bottom: 1px solid #ddd; }
                    .details td:first-child { font-weight: bold; width: 30%; }
                    .scan-table { width: 100%; border-collapse: collapse; margin-top: 20px; }
                    .scan-table th, .scan-table td { padding: 12px; text-align: left; border: 1px solid #ddd; }
                    .scan-table th { background-color: #f5f5f5; font-weight: bold; }
                    .total-row { font-weight: bold; background-color: #f0f8ff; }
                    .footer { margin-top: 50px; text-align: center; font-size: 12px; color: #666; }
                    @media print {
                        body { margin: 0; }
                        .no-print { display: none; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>Scan Tally Report</h1>
                </div>
                
                <div class="details">
                    <table>
                        <tr><td>Name:</td><td>${stocktake.name}</td></tr>
                        <tr><td>Location:</td><td>${stocktake.location ?: "N/A"}</td></tr>
                        <tr><td>Staff Names:</td><td>${stocktake.staffNames}</td></tr>
                        <tr><td>Start Date:</td><td>${stocktake.startDateTime.format(dateTimeFormatter)}</td></tr>
                        ${if (stocktake.endDateTime != null) "<tr><td>End Date:</td><td>${stocktake.endDateTime!!.format(dateTimeFormatter)}</td></tr>" else ""}
                        ${if (deviceName.isNotBlank()) "<tr><td>Device Name:</td><td>$deviceName</td></tr>" else ""}
                        <tr><td>Tally Number:</td><td>#${stocktake.tallyCount}</td></tr>
                        <tr><td>Total Unique Products:</td><td>$totalUniqueProducts</td></tr>
                        <tr><td>Total Items Scanned:</td><td>$totalScans</td></tr>
                    </table>
                </div>
                
                <table class="scan-table">
                    <thead>
                        <tr>
                            <th>PLU</th>
                            <th>Count</th>
                        </tr>
                    </thead>
                    <tbody>
                        $scanRows
                        <tr class="total-row">
                            <td>Total Unique Products</td>
                            <td>$totalUniqueProducts</td>
                        </tr>
                        <tr class="total-row">
                            <td>Total Items Scanned</td>
                            <td>$totalScans</td>
                        </tr>
                    </tbody>
                </table>
                
                <div class="footer">
                    <p>Generated on ${LocalDateTime.now().format(dateTimeFormatter)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }
    
    /**
     * totalCount is a Double printed with one decimal, so a count of 12 shows as 12.0. A null
     * comment prints as an empty cell.
     */
    private fun generatePackTallyListHtml(stocktake: Stocktake, packs: List<PackTally>): String {
        // Sums every pack's totalCount; the result is used in both the details table and the
        // totals row.
        val totalCount = packs.sumOf { it.totalCount }
        
        val packRows = packs.joinToString("") { pack ->
            """
                <tr>
                    <td>${pack.productName}</td>
                    <td>${pack.packName}</td>
                    <td>${pack.plu}</td>
                    <td>${String.format("%.1f", pack.totalCount)}</td>
                    <td>${pack.comment ?: ""}</td>
                </tr>
            """.trimIndent()
        }
        
        // The totals row spans the first three columns so its value lines up under Total Count,
        // with an empty cell left under Comment.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>Pack Tally - ${stocktake.name}</title>
                <style>
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    .header { text-align: center; margin-bottom: 30px; }
                    .details { margin-bottom: 30px; }
                    .details table { width: 100%; border-collapse: collapse; }
                    .details td { padding: 8px; border-bottom: 1px solid #ddd; }
                    .details td:first-child { font-weight: bold; width: 30%; }
                    .pack-table { width: 100%; border-collapse: collapse; margin-top: 20px; }
                    .pack-table th, .pack-table td { padding: 12px; text-align: left; border: 1px solid #ddd; }
                    .pack-table th { background-color: #f5f5f5; font-weight: bold; }
                    .total-row { font-weight: bold; background-color: #f0f8ff; }
                    .footer { margin-top: 50px; text-align: center; font-size: 12px; color: #666; }
                    @media print {
                        body { margin: 0; }
                        .no-print { display: none; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>Pack Tally Report</h1>
                </div>
                
                <div class="details">
                    <table>
                        <tr><td>Name:</td><td>${stocktake.name}</td></tr>
                        <tr><td>Location:</td><td>${stocktake.location ?: "N/A"}</td></tr>
                        <tr><td>Staff Names:</td><td>${stocktake.staffNames}</td></tr>
                        <tr><td>Start Date:</td><td>${stocktake.startDateTime.format(dateTimeFormatter)}</td></tr>
                        ${if (stocktake.endDateTime != null) "<tr><td>End Date:</td><td>${stocktake.endDateTime!!.format(dateTimeFormatter)}</td></tr>" else ""}
                        <tr><td>Total Count:</td><td>${String.format("%.1f", totalCount)}</td></tr>
                    </table>
                </div>
                
                <table class="pack-table">
                    <thead>
                        <tr>
                            <th>Product Name</th>
                            <th>Pack Name</th>
                            <th>PLU</th>
                            <th>Total Count</th>
                            <th>Comment</th>
                        </tr>
                    </thead>
                    <tbody>
                        $packRows
                        <tr class="total-row">
                            <td colspan="3">Total</td>
                            <td>${String.format("%.1f", totalCount)}</td>
                            <td></td>
                        </tr>
                    </tbody>
                </table>
                
                <div class="footer">
                    <p>Generated on ${LocalDateTime.now().format(dateTimeFormatter)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }
    
    /**
     * Produces one section per distinct PLU. Each section repeats the stocktake details and has
     * its own pack table and PLU subtotal. Print CSS asks for a page break after each subtotal, so
     * sections print on separate landscape pages. An empty list yields only the heading and the
     * footer.
     */
    private fun generatePackTallyPerStockHtml(stocktake: Stocktake, packs: List<PackTally>): String {
        // This whole-stocktake total, not the PLU subtotal, is printed in every section's details
        // table.
        val totalCount = packs.sumOf { it.totalCount }
        
        // Group packs by PLU
        val packsByPlu = packs.groupBy { it.plu }
        
        // groupBy keeps PLUs in the order they first appear in packs, and the position in that
        // order numbers the sections. For packs with PLUs A, B, A, section 1 is A with two packs
        // and section 2 is B.
        val pluSections = packsByPlu.entries.mapIndexed { index, (plu, pluPacks) ->
            val tallyNumber = index + 1  // 1, 2, 3, 4, etc.
            // Subtotal of this PLU's packs only, shown in the PLU Total row; packs of 10.0 and 2.5
            // give 12.5.
            val pluTotal = pluPacks.sumOf { it.totalCount }
            
            // These rows drop the PLU column because the section heading already names the PLU.
            // That is why the subtotal label spans two columns here instead of three.
            val packRows = pluPacks.joinToString("") { pack ->
                """
                    <tr>
                        <td>${pack.productName}</td>
                        <td>${pack.packName}</td>
                        <td>${String.format("%.1f", pack.totalCount)}</td>
                        <td>${pack.comment ?: ""}</td>
                    </tr>
                """.trimIndent()
            }
            
            """
                <div class="plu-section">
                    <div class="details">
                        <table>
                            <tr><td>Name:</td><td>${stocktake.name}</td></tr>
                            <tr><td>Location:</td><td>${stocktake.location ?: "N/A"}</td></tr>
                            <tr><td>Staff Names:</td><td>${stocktake.staffNames}</td></tr>
                            <tr><td>Start Date:</td><td>${stocktake.startDateTime.format(dateTimeFormatter)}</td></tr>
                            ${if (stocktake.endDateTime != null) "<tr><td>End Date:</td><td>${stocktake.endDateTime!!.format(dateTimeFormatter)}</td></tr>" else ""}
                            <tr><td>Total Count:</td><td>${String.format("%.1f", totalCount)}</td></tr>
                            <tr><td>Tally Number:</td><td>#${stocktake.tallyCount}/$tallyNumber</td></tr>
                        </table>
                    </div>
                    
                    <h3>PLU: $plu</h3>
                    
                    <div class="table-spacing"></div>
                    
                    <table class="pack-table">
                        <thead>
                            <tr>
                                <th>Product Name</th>
                                <th>Pack Name</th>
                                <th>Total Count</th>
                                <th>Comment</th>
                            </tr>
                        </thead>
                        <tbody>
                            $packRows
                            <tr class="plu-total">
                                <td colspan="2">PLU Total</td>
                                <td>${String.format("%.1f", pluTotal)}</td>
                                <td></td>
                            </tr>
                        </tbody>
                    </table>
                </div>
            """.trimIndent()
        }
        
        // The @page rule asks for landscape pages with 1in margins. The print block repeats the
        // section and subtotal page-break rules so they apply when printing.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <title>Pack Tally - ${stocktake.name}</title>
                <style>
                    @page {
                        size: landscape;
                        margin: 1in;
                    }
                    body { font-family: Arial, sans-serif; margin: 20px; }
                    .header { text-align: center; margin-bottom: 30px; }
                    .details { margin-bottom: 30px; }
                    .details table { width: 100%; border-collapse: collapse; }
                    .details td { padding: 8px; border-bottom: 1px solid #ddd; }
                    .details td:first-child { font-weight: bold; width: 30%; }
                    .plu-section { margin-bottom: 30px; page-break-inside: avoid; }
                    .plu-section h3 { color: #2196F3; border-bottom: 2px solid #2196F3; padding-bottom: 5px; }
                    .table-spacing { height: 20px; }
                    .pack-table { width: 100%; border-collapse: collapse; margin-top: 10px; }
                    .pack-table th, .pack-table td { padding: 12px; text-align: left; border: 1px solid #ddd; }
                    .pack-table th { background-color: #f5f5f5; font-weight: bold; }
                    .plu-total { font-weight: bold; background-color: #e3f2fd; page-break-after: always; }
                    .footer { margin-top: 50px; text-align: center; font-size: 12px; color: #666; }
                    @media print {
                        body { margin: 0; }
                        .no-print { display: none; }
                        .plu-section { page-break-inside: avoid; }
                        .plu-total { page-break-after: always; }
                    }
                </style>
            </head>
            <body>
                <div class="header">
                    <h1>Pack Tally Report</h1>
                </div>
                
                ${pluSections.joinToString("\n")}
                
                <div class="footer">
                    <p>Generated on ${LocalDateTime.now().format(dateTimeFormatter)}</p>
                </div>
            </body>
            </html>
        """.trimIndent()
    }
}
