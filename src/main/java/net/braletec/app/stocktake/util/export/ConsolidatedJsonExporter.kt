/*
 * Serializes a parent stocktake and its PLU sections into a UTF-8 JSON export, and builds the file
 * name it is saved under. buildFullExportJson writes stocktake metadata, device name, export time
 * and app version, then each section with its rows nested inside it. It also writes every row
 * again into one flat top-level array, in section order. rowToJson copies the section's PLU fields
 * onto each row, so a row read from the flat array still carries its PLU. Timestamps use ISO local
 * date-time with no zone.
 */
package net.braletec.app.stocktake.util.export

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.util.export.PluNormalizer.PluKey
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ConsolidatedJsonExporter {

    const val SCHEMA_VERSION = 1

    private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

    fun generateFullConsolidatedJsonFilename(stocktakeName: String, deviceName: String): String {
        val dateFormatter = DateTimeFormatter.ofPattern("yyMMdd")
        val currentDate = LocalDateTime.now().format(dateFormatter)
        // Example: stocktake "Main Bar #2" loses "#" to give "Main Bar 2", then whitespace runs
        // become hyphens, giving "Main-Bar-2"; device "Tab A" becomes "Tab-A".
        val sanitizedStocktakeName = stocktakeName
            .replace(Regex("[^a-zA-Z0-9\\s-]"), "")
            .replace(Regex("\\s+"), "-")
            .take(50)
        val sanitizedDeviceName = deviceName
            .replace(Regex("[^a-zA-Z0-9\\s-]"), "")
            .replace(Regex("\\s+"), "-")
            .take(20)
        // A device name that sanitizes to nothing, such as "@@", leaves out the device segment
        // entirely.
        return "$currentDate-$sanitizedStocktakeName${if (sanitizedDeviceName.isNotBlank()) "-$sanitizedDeviceName" else ""}-FullConsolidated.json"
    }

    /**
     * [exportKind] is written as-is to the payload's "exportKind" field; the structure is
     * otherwise the same for every kind.
     */
    @Throws(JSONException::class)
    fun buildFullExportJson(
        parentStocktake: Stocktake,
        sections: List<PluSection>,
        deviceName: String,
        appVersion: String,
        exportKind: String = "full",
    ): ByteArray {
        val root = JSONObject()
        root.put("schemaVersion", SCHEMA_VERSION)
        root.put("exportKind", exportKind)

        val stocktakeJson = JSONObject()
        stocktakeJson.put("name", parentStocktake.name)
        // A null location or staffNames is written as an empty string, so those keys are always
        // present; endDateTime is left out when null.
        stocktakeJson.put("location", parentStocktake.location ?: "")
        stocktakeJson.put("staffNames", parentStocktake.staffNames ?: "")
        stocktakeJson.put("startDateTime", parentStocktake.startDateTime.format(dateTimeFormatter))
        parentStocktake.endDateTime?.let {
            stocktakeJson.put("endDateTime", it.format(dateTimeFormatter))
        }
        root.put("stocktake", stocktakeJson)

        val deviceJson = JSONObject()
        deviceJson.put("name", deviceName)
        root.put("device", deviceJson)

        // exportedAt is the device clock when the payload is built, not a stocktake time.
        root.put("exportedAt", LocalDateTime.now().format(dateTimeFormatter))
        root.put("appVersion", appVersion)

        val pluSectionsArray = JSONArray()
        val flatRowsArray = JSONArray()

        sections.forEach { section ->
            val sectionJson = JSONObject()
            // A blank PLU writes an empty pluNormalized, so isBlankPlu is what marks it as blank.
            sectionJson.put("pluNormalized", normalizedForMerge(section.pluKey))
            sectionJson.put("isBlankPlu", section.pluKey is PluKey.Blank)
            sectionJson.put("displayPlu", section.displayPlu)
            sectionJson.put("pluProductTotal", section.pluProductTotal)

            val rowsForSection = JSONArray()
            section.rows.forEach { row ->
                val rowJson = rowToJson(row, section)
                rowsForSection.put(rowJson)
                flatRowsArray.put(rowJson)
            }
            sectionJson.put("rows", rowsForSection)
            pluSectionsArray.put(sectionJson)
        }

        root.put("pluSections", pluSectionsArray)
        root.put("rows", flatRowsArray)

        // Compact JSON with no indentation, encoded as UTF-8 bytes.
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    @Throws(JSONException::class)
    private fun rowToJson(row: ConsolidatedDetailRow, section: PluSection): JSONObject {
        val rowJson = JSONObject()
        // The PLU fields come from the section; the row's own pluKey is not read.
        rowJson.put("pluNormalized", normalizedForMerge(section.pluKey))
        rowJson.put("isBlankPlu", section.pluKey is PluKey.Blank)
        rowJson.put("displayPlu", section.displayPlu)
        rowJson.put("product", row.product)
        rowJson.put("type", row.type)
        rowJson.put("location", row.location)
        rowJson.put("pack", row.pack)
        rowJson.put("total", row.total)
        rowJson.put("comment", row.comment)
        return rowJson
    }

    private fun normalizedForMerge(key: PluKey): String = when (key) {
        is PluKey.Blank -> ""
        is PluKey.Coded -> key.normalized
    }
}
