/*
 * Checks the export files by writing them with ExcelExporter, HtmlPrinter and the consolidated
 * aggregator and JSON exporter, then reading them back cell by cell with jxl. Most tally kinds are
 * written two ways: through a picker uri backed by an in-memory stream, and straight to a byte
 * array. For each, the fixed layout is compared: the details block, the Updated Version marker,
 * the rows and the totals. The consolidated test stores a parent with six children in Room, groups
 * their rows into PLU sections, and checks both the paged workbook and the JSON built from them.
 */
package net.braletec.app.stocktake

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import jxl.Sheet
import jxl.Workbook
import kotlinx.coroutines.runBlocking
import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthExportStyle
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackExportStyle
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.Tally
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.util.ExcelExporter
import net.braletec.app.stocktake.util.HtmlPrinter
import net.braletec.app.stocktake.util.export.ConsolidatedAggregateResult.Failure
import net.braletec.app.stocktake.util.export.ConsolidatedAggregateResult.Success
import net.braletec.app.stocktake.util.export.ConsolidatedExportAggregator
import net.braletec.app.stocktake.util.export.ConsolidatedJsonExporter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The export files, read back with jxl: each tally kind's workbook, the length chart in HTML, the consolidated workbook and JSON. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val context = RuntimeEnvironment.getApplication()
    private val exporter = ExcelExporter(context)
    /**
     * A fixed start time, so the dates in the sheets can be compared as text.
     */
    private val start = LocalDateTime.of(2026, 3, 4, 9, 30)

    /**
     * end adds an end time two hours after the start; plu defaults to "0042".
     */
    private fun st(type: TallyType, end: Boolean = false, name: String = "Shed A", plu: String? = "0042") = Stocktake(
        name = name, startDateTime = start, endDateTime = if (end) start.plusHours(2) else null, staffNames = "Ann",
        location = "Yard", comment = "Check", isQuickStocktake = true, tallyType = type, plu = plu, tallyCount = 3
    )

    /**
     * Marks the stocktake as exported and flagged for re-export; the workbooks then show an
     * Updated Version row.
     */
    private fun updated(s: Stocktake) = s.copy(exportedDateTime = start, needsReExport = true)
    private fun read(bytes: ByteArray): Sheet = Workbook.getWorkbook(ByteArrayInputStream(bytes)).getSheet(0)

    /** Runs a picker export (the screens' local .xls) into memory and reads it back. */
    private fun viaUri(write: (Uri) -> Unit): Sheet {
        // The shadow resolver writes this uri into out, so no file is created.
        val uri = Uri.parse("content://picker/export.xls")
        val out = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(uri, out)
        write(uri)
        return read(out.toByteArray())
    }

    /**
     * Cells past the sheet's used range read as empty, so they can be checked like blank cells.
     */
    private fun Sheet.at(c: Int, r: Int) = if (r < rows && c < columns) getCell(c, r).contents else ""
    /**
     * Joins columns with "|": "PLU", "" and "42" in columns 6 to 8 read as "PLU||42".
     */
    private fun Sheet.line(r: Int, cols: IntRange = 0..5) = cols.joinToString("|") { at(it, r) }

    /** The details block from [top]: labels in column 0, values in column 2, Exported Date on its own row below Tally Number. */
    private fun Sheet.assertDetails(top: Int, tally: String, end: Boolean = false, device: Boolean = true) {
        // End Date appears only for ended stocktakes. Without a device, the Device Name row stays
        // in place but its label and value are blank.
        val labels = listOf("Stocktake Details", "Name", "Location", "Staff Names", "Start Date") +
            listOfNotNull("End Date".takeIf { end }, if (device) "Device Name" else "", "Tally Number", "Exported Date")
        val values = listOf("", "Shed A", "Yard", "Ann", "04/03/2026 09:30") +
            listOfNotNull("04/03/2026 11:30".takeIf { end }, if (device) "Tab 1" else "", tally)
        assertEquals(labels, labels.indices.map { at(0, top + it) })
        assertEquals(values, values.indices.map { at(2, top + it) })
        // The Exported Date is the time of writing, so only its dd/MM/yyyy HH:mm shape is checked,
        // in the last label's row.
        assertTrue(at(2, top + labels.size - 1).matches(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")))
    }

    @Test
    fun countWorkbooks() {
        // The callback flags a finished write, and it has run by the time exportCountTally
        // returns.
        var done = false
        val picked = viaUri { exporter.exportCountTally(updated(st(TallyType.COUNT, end = true)), 17, it, "Tab 1") { done = true } }
        assertTrue(done)
        picked.assertDetails(0, "#3", end = true)
        // The picked workbook has an End Date row and an Updated Version row. The byte-array one
        // below has neither, so its PLU row is at 8 instead of 10.
        assertEquals(listOf("Updated Version", "PLU", "Comment", "", "Count"), (9..13).map { picked.at(0, it) })
        assertEquals("0042|Check|17", listOf(picked.at(2, 10), picked.at(2, 11), picked.at(1, 13)).joinToString("|"))
        // A side block in columns 6 to 8 repeats the PLU and the count beside the details.
        assertEquals("PLU||0042|Count||17", picked.line(2, 6..8) + "|" + picked.line(3, 6..8))

        // An empty device name leaves the Device Name row blank.
        val smb = read(exporter.generateCountTallyExcelToByteArray(st(TallyType.COUNT), 17, ""))
        smb.assertDetails(0, "#3", device = false)
        assertEquals(listOf("PLU", "Comment", "", "Count"), (8..11).map { smb.at(0, it) })
        assertEquals("17", smb.at(1, 11))
    }

    @Test
    fun scanWorkbooksListEachPluWithTotals() {
        // Two PLUs: 2 + 5 = 7 items, 2 of them unique.
        val scans = listOf(ScanTally(1, "12345", 2), ScanTally(1, "67890", 5))
        val picked = viaUri { exporter.exportScanTally(st(TallyType.SCAN), scans, it, "Tab 1") }
        picked.assertDetails(0, "#3/1")
        assertEquals(listOf("PLU|Count", "12345|2", "67890|5", "Total Unique Products|2", "Total Items Scanned|7"), (8..12).map { picked.line(it, 0..1) })

        // isUpdate adds Updated Version and a blank row before the table. Here they come after an
        // End Date row, so the table starts at 11.
        val smb = read(exporter.generateScanTallyExcelToByteArray(updated(st(TallyType.SCAN, end = true)), scans, "Tab 1", isUpdate = true))
        smb.assertDetails(0, "#3/1", end = true)
        assertEquals(listOf("Updated Version|", "|", "PLU|Count", "12345|2"), (9..12).map { smb.line(it, 0..1) })
    }

    @Test
    fun packWorkbooksAsListAndPerStock() {
        fun pack(product: String, name: String, plu: String, total: Double) =
            PackTally(stocktakeId = 1, packName = name, productName = product, plu = plu, comment = null, totalCount = total, createdAt = start)
        // PLU 42 has two rows, 2.5 + 3.0 = 5.5; PLU 77 has one row of 4.0. All together they make
        // 9.5.
        val packs = listOf(pack("Board", "Pack 6", "42", 2.5), pack("Post", "Pack 10", "42", 3.0), pack("Rail", "Bundle", "77", 4.0))

        val list = read(exporter.generatePackTallyExcelToByteArray(updated(st(TallyType.PACK, end = true)), packs, PackExportStyle.LIST, "Tab 1", true))
        list.assertDetails(0, "#3/1", end = true)
        assertEquals(listOf("Updated Version", ""), listOf(list.at(0, 9), list.at(0, 10)))
        assertEquals(
            listOf("Product Name|Pack Name|PLU|Comment|Total Count", "Board|Pack 6|42||2.5", "Post|Pack 10|42||3.0", "Rail|Bundle|77||4.0", "Total||||9.5"),
            (11..15).map { list.line(it, 0..4) }
        )

        // Per stock: one page per PLU, each with its own details block, "#tally/page" and PLU total.
        val perStock = viaUri { exporter.exportPackTally(st(TallyType.PACK), packs, it, PackExportStyle.PER_STOCK, "Tab 1") }
        // Page 1 has no End Date row, so its PLU heading sits at row 9, just below the details.
        perStock.assertDetails(0, "#3/1")
        assertEquals(listOf("PLU: 42", "", "Product Name|Pack Name|Total Count|Comment", "Board|Pack 6|2.5|", "Post|Pack 10|3.0|", "PLU Total||5.5|"),
            listOf(perStock.at(0, 9), perStock.at(0, 10)) + (11..14).map { perStock.line(it, 0..3) })
        assertEquals("PLU||42|PLU Total||5.5", perStock.line(2, 6..8) + "|" + perStock.line(3, 6..8))
        // Page 2's details start at row 16, after page 1's rows 9 to 14 and one blank row.
        perStock.assertDetails(16, "#3/2")
        assertEquals(listOf("PLU: 77", "Rail|Bundle|4.0|", "PLU Total||4.0|"), listOf(perStock.at(0, 25)) + (28..29).map { perStock.line(it, 0..3) })
    }

    @Test
    fun lengthListChartAndHtmlChart() {
        // 2.3 * 10 is 22.999...: a truncated key would put its count under 2.2.
        val tallies = listOf(LengthTally(1, 0.5, 2), LengthTally(1, 2.3, 4))
        // The list gives each length, its count, and length × count: 0.5 × 2 = 1.0 and 2.3 × 4 =
        // 9.2, for a total of 10.2. The comment follows after a blank row.
        val list = viaUri { exporter.exportLengthTally(st(TallyType.LENGTH), tallies, it, LengthExportStyle.LIST, "Tab 1") }
        list.assertDetails(0, "#3/1")
        assertEquals(listOf("Length (m)|Count|Total Length (m)", "0.5|2|1.0", "2.3|4|9.2", "Total||10.2", "||", "Comment||Check"), (8..13).map { list.line(it, 0..2) })

        // In the tally chart, Device Name and Tally Number leave the details block and join the
        // PLU and total length in the side block.
        val chart = read(exporter.generateLengthTallyExcelToByteArray(st(TallyType.LENGTH, end = true), tallies, LengthExportStyle.TALLY_CHART, "Tab 1"))
        assertEquals(listOf("Stocktake Details", "Name", "Location", "Staff Names", "Start Date", "End Date", "Exported Date"), (0..6).map { chart.at(0, it) })
        assertEquals(listOf("PLU||0042", "Total Length||10.2m", "Device Name||Tab 1", "Tally Number||#3"), (2..5).map { chart.line(it, 6..8) })
        // Six 1 m bands from row 8, each a row of lengths over a row of counts; the comment after a blank row.
        assertEquals(listOf("0.1", "1.0", "5.1", "6.0", "", "Comment"), listOf(chart.at(0, 8), chart.at(9, 8), chart.at(0, 18), chart.at(9, 18), chart.at(0, 20), chart.at(0, 21)))
        // Pairs each length cell with the count cell below it across the six bands (rows 8, 10 …
        // 18), keeping only lengths that have a count.
        val excelCounts = (8..18 step 2).flatMap { r -> (0..9).map { chart.at(it, r) to chart.at(it, r + 1) } }.filter { it.second.isNotEmpty() }.toMap()
        assertEquals(mapOf("0.5" to "2", "2.3" to "4"), excelCounts)

        // Reads the HTML chart the same way: the header cells of length-header rows are paired in
        // order with the cells of count-row rows, keeping only lengths with a count.
        fun htmlCounts(html: String) = listOf("length-header" to "th", "count-row" to "td").map { (row, tag) -> Regex("<tr class='$row'>(.*?)</tr>").findAll(html)
            .flatMap { Regex("<$tag>(.*?)</$tag>").findAll(it.groupValues[1]).map { m -> m.groupValues[1] } }.toList() }.let { (l, c) -> l.zip(c) }.filter { it.second.isNotEmpty() }.toMap()
        val html = HtmlPrinter(context).generateLengthTallyHtml(st(TallyType.LENGTH), tallies)
        // The HTML chart and the workbook hold the same length-to-count pairs.
        assertEquals(excelCounts, htmlCounts(html))
        assertTrue(html.contains("<td>Total Length:</td><td>10.2m</td>"))

        // The longest length is the last column: stepped to, 16.1 + 0.1 is 16.200000000000003, just over it.
        val longest = listOf(LengthTally(1, 16.2, 7))
        // Row 40 is band 17 (8 + 2 × 16), covering 16.1 to 17.0. So 16.2 sits in column 1, with
        // its count in row 41.
        val longChart = read(exporter.generateLengthTallyExcelToByteArray(st(TallyType.LENGTH, end = true), longest, LengthExportStyle.TALLY_CHART, "Tab 1"))
        assertEquals("16.2|7", longChart.at(1, 40) + "|" + longChart.at(1, 41))
        assertEquals(mapOf("16.2" to "7"), htmlCounts(HtmlPrinter(context).generateLengthTallyHtml(st(TallyType.LENGTH), longest)))
    }

    @Test
    fun consolidatedSectionsWorkbookAndJson() = runBlocking {
        val db = StockTakeApplication.instance.database
        val stocktakes = db.stocktakeDao()
        val tallies = db.tallyDao()
        // Inserts the parent and keeps a copy with its new id, so the children can point at it.
        val parent = st(TallyType.FULL, plu = null).let { it.copy(id = stocktakes.insertStocktake(it)) }
        // Children keep the parent's details, but with location Bay 1 and no comment.
        suspend fun child(name: String, type: TallyType, plu: String?) =
            st(type, name = name, plu = plu).copy(parentStocktakeId = parent.id, location = "Bay 1", comment = null)
                .let { it.copy(id = stocktakes.insertStocktake(it)) }
        suspend fun tally(child: Stocktake) =
            tallies.insertTally(Tally(stocktakeId = child.id, name = "T", location = null, staffNames = "Ann", startDateTime = start))
        suspend fun pack(child: Stocktake, product: String, name: String, plu: String, comment: String?, total: Double) = stocktakes.insertPackTally(
            PackTally(stocktakeId = child.id, packName = name, productName = product, plu = plu, comment = comment, totalCount = total, createdAt = start))

        // "0042" and "42" normalize to the same PLU, shown as 42.
        val nails = child("Nails", TallyType.COUNT, "0042").also { tallies.insertCountTally(CountTally(tally(it), 12)) }
        val timber = child("Timber", TallyType.LENGTH, "42").also { tallies.insertLengthTally(LengthTally(tally(it), 3.0, 2)) }
        // A PLU of a single space counts as blank, so Rail lands in the Blank PLU section.
        val packs = child("Packs", TallyType.PACK, null).also { pack(it, "Board", "Pack 6", "42", "wet", 2.5); pack(it, "Rail", "Bundle", " ", null, 4.0) }
        // The scans split: 77 forms its own section, and 0042 joins 42.
        val scans = child("Scans", TallyType.SCAN, null).also { val t = tally(it); tallies.insertScanTally(ScanTally(t, "77", 3)); tallies.insertScanTally(ScanTally(t, "0042", 1)) }
        // No PLU but a count: Loose goes to Blank PLU.
        val loose = child("Loose", TallyType.COUNT, null).also { tallies.insertCountTally(CountTally(tally(it), 5)) }
        val empty = child("Empty", TallyType.COUNT, null) // no count and no PLU: no row
        val children = listOf(nails, timber, packs, scans, loose, empty)

        val aggregator = ConsolidatedExportAggregator(stocktakes, tallies)
        val sections = (aggregator.aggregateFull(children) as Success).sections
        // Sections come in the order 42, 77, Blank PLU; Empty adds none.
        assertEquals(listOf("42", "77", "Blank PLU"), sections.map { it.displayPlu })
        // The selection is comma-separated: "0042" matches 42, and BLANK picks the blank section.
        assertEquals(listOf("42", "Blank PLU"), (aggregator.aggregateSelectedPlus(children, "0042, BLANK") as Success).sections.map { it.displayPlu })
        // Failures come from a PLU with no section, a list of only spaces and commas, and children
        // with no data at all.
        assertEquals("No matching PLU sections to export", (aggregator.aggregateSelectedPlus(children, "99") as Failure).message)
        assertEquals("Enter at least one PLU or blank", (aggregator.aggregateSelectedPlus(children, " , ") as Failure).message)
        assertEquals("No data to export", (aggregator.aggregateFull(listOf(empty)) as Failure).message)

        // One page per PLU: details with "#page/pages", the PLU and its total beside them, then the rows.
        val sheet = read(exporter.generateFullStocktakeConsolidatedExcelToByteArray(parent, sections, "Tab 1"))
        val header = "Product|Type|Location|Pack|Total|Comment"
        sheet.assertDetails(0, "#1/3")
        // PLU 42's total: Nails 12 + Timber 3.0 × 2 = 6 + Board 2.5 + Scans 1 = 21.5.
        assertEquals("PLU||42|PLU Total||21.5", sheet.line(2, 6..8) + "|" + sheet.line(3, 6..8))
        // Section 42 holds a fractional Pack total, and every total in it prints with one decimal.
        // Sections 77 and Blank PLU print whole numbers, apart from the Pack row's 4.0.
        assertEquals(listOf("PLU: 42|||||", "|||||", header, "Nails|Count|Bay 1||12.0|", "Timber|Length|Bay 1||6.0|",
            "Board|Pack|Bay 1|Pack 6|2.5|wet", "Scans|Scan|Bay 1||1.0|", "PLU Total||||21.5|"), (9..16).map { sheet.line(it) })
        // Page 2's details begin at row 18, after section 42's rows 9 to 16 and a blank row.
        sheet.assertDetails(18, "#2/3")
        assertEquals(listOf("PLU: 77|||||", header, "Scans|Scan|Bay 1||3|", "PLU Total||||3|"), listOf(27, 29, 30, 31).map { sheet.line(it) })
        // Page 3 starts at row 33, after page 2 ends at row 31.
        sheet.assertDetails(33, "#3/3")
        assertEquals(listOf("PLU: Blank PLU|||||", header, "Rail|Pack|Bay 1|Bundle|4.0|", "Loose|Count|Bay 1||5|", "PLU Total||||9|"),
            listOf(42, 44, 45, 46, 47).map { sheet.line(it) })

        val json = JSONObject(String(ConsolidatedJsonExporter.buildFullExportJson(parent, sections, "Tab 1", "1.0")))
        assertEquals("1|full|Shed A|Yard|Tab 1|1.0", listOf(json.getInt("schemaVersion"), json.getString("exportKind"),
            json.getJSONObject("stocktake").getString("name"), json.getJSONObject("stocktake").getString("location"),
            json.getJSONObject("device").getString("name"), json.getString("appVersion")).joinToString("|"))
        // An open parent has no endDateTime key at all.
        assertFalse(json.getJSONObject("stocktake").has("endDateTime"))
        val jsonSections = json.getJSONArray("pluSections")
        // Each section gives its normalized PLU, blank flag, display PLU, total and row count. The
        // blank section's total is 4.0 + 5 = 9.0, and section 42 holds four rows.
        assertEquals(listOf("42|false|42|21.5|4", "77|false|77|3.0|1", "|true|Blank PLU|9.0|2"), (0 until jsonSections.length()).map {
            jsonSections.getJSONObject(it).run { "${getString("pluNormalized")}|${getBoolean("isBlankPlu")}|${getString("displayPlu")}|${getDouble("pluProductTotal")}|${getJSONArray("rows").length()}" }
        })
        val rows = json.getJSONArray("rows")
        // The top-level rows list every section's rows in section order, 4 + 1 + 2 = 7, so the
        // last one is Loose.
        assertEquals(7, rows.length())
        assertEquals("Loose|Count|Bay 1|5.0|Blank PLU|true", rows.getJSONObject(6).run {
            "${getString("product")}|${getString("type")}|${getString("location")}|${getDouble("total")}|${getString("displayPlu")}|${getBoolean("isBlankPlu")}"
        })
    }
}
