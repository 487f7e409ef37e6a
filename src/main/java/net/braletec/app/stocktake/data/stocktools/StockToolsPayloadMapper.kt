package net.braletec.app.stocktake.data.stocktools

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import net.braletec.app.stocktake.data.database.entities.CountTally
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.PackTally
import net.braletec.app.stocktake.data.database.entities.ScanTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType

/**
 * Converts a stocktake (plus its tally children) into a StockToolsTallyPayload for upload to
 * StockTools. Pure mapping — no IO — so it is straightforward to unit test.
 *
 * Length rounding happens exactly once, before aggregation, at every output: per-line bucket sums,
 * the session total, and the external line id all reflect the SAME rounded values. Pack tallies
 * pass through 1:1; scan tallies are grouped by trimmed PLU.
 */
object StockToolsPayloadMapper {

    /** Device metadata stamped onto every payload. */
    data class UploadContext(
        val deviceId: String? = null,
        val deviceName: String? = null,
        val appVersion: String? = null,
    )

    fun mapCount(stocktake: Stocktake, countTally: CountTally?, context: UploadContext = UploadContext()): StockToolsTallyPayload {
        /**
         * A missing count tally still produces one line, with pieceCount 0.
         */
        val count = countTally?.count ?: 0
        return basePayload(stocktake, TallyType.COUNT, context).copy(
            plu = stocktake.plu,
            lines = listOf(
                StockToolsTallyLine(
                    externalLineId = "count:${stocktake.id}",
                    plu = stocktake.plu,
                    description = stocktake.name,
                    pieceCount = count,
                    sortOrder = 0,
                ),
            ),
        )
    }

    fun mapLength(stocktake: Stocktake, lengthTallies: List<LengthTally>, context: UploadContext = UploadContext()): StockToolsTallyPayload {
        val buckets = lengthTallies
            .groupBy { round1dp(it.length) }
            .toSortedMap()
            .map { (lengthM, rows) -> lengthM to rows.sumOf { it.count } }

        val lines = buckets.mapIndexed { index, (lengthM, pieces) ->
            StockToolsTallyLine(
                externalLineId = "length:${stocktake.id}:${format1dp(lengthM)}",
                lengthM = lengthM,
                pieceCount = pieces,
                sortOrder = index,
            )
        }
        // Total uses the rounded bucket lengths, then rounds again to drop float noise: 2.4 x 3 +
        // 3.0 x 2 = 13.2.
        val totalLm = buckets.sumOf { (lengthM, pieces) -> lengthM * pieces }.let(::round1dp)

        return basePayload(stocktake, TallyType.LENGTH, context).copy(
            plu = stocktake.plu,
            totalLm = totalLm,
            lines = lines,
        )
    }

    fun mapPack(stocktake: Stocktake, packTallies: List<PackTally>, context: UploadContext = UploadContext()): StockToolsTallyPayload {
        // Packs are not merged: one line per pack row, ordered as given, keyed by the pack's own
        // id.
        val lines = packTallies.mapIndexed { index, pack ->
            StockToolsTallyLine(
                externalLineId = "pack:${pack.id}",
                plu = pack.plu.ifBlank { null },
                description = pack.productName,
                packName = pack.packName,
                quantity = pack.totalCount,
                comment = pack.comment,
                sortOrder = index,
            )
        }
        return basePayload(stocktake, TallyType.PACK, context).copy(lines = lines)
    }

    fun mapScan(stocktake: Stocktake, scanTallies: List<ScanTally>, context: UploadContext = UploadContext()): StockToolsTallyPayload {
        val lines = scanTallies
            .groupBy { it.plu.trim() }
            .toSortedMap()
            .map { (plu, rows) -> plu to rows.sumOf { it.count } }
            .mapIndexed { index, (plu, count) ->
                StockToolsTallyLine(
                    externalLineId = "scan:${stocktake.id}:$plu",
                    plu = plu.ifBlank { null },
                    pieceCount = count,
                    sortOrder = index,
                )
            }
        return basePayload(stocktake, TallyType.SCAN, context).copy(lines = lines)
    }

    private fun basePayload(stocktake: Stocktake, type: TallyType, context: UploadContext): StockToolsTallyPayload =
        StockToolsTallyPayload(
            externalTallyId = "tally:${stocktake.id}",
            tallyType = type.name,
            tallyName = stocktake.name,
            location = stocktake.location,
            staffNames = stocktake.staffNames,
            comment = stocktake.comment,
            startedAt = toUtcIso(stocktake.startDateTime),
            endedAt = toUtcIso(stocktake.endDateTime),
            tallyCount = stocktake.tallyCount,
            // Re-export = the stocktake was already exported at least once and needs re-export.
            isUpdate = stocktake.exportedDateTime != null && stocktake.needsReExport,
            deviceId = context.deviceId,
            deviceName = context.deviceName,
            appVersion = context.appVersion,
        )

    /** Round to 1 decimal place; ties go to the even neighbour (Math.rint). */
    internal fun round1dp(value: Double): Double = Math.rint(value * 10.0) / 10.0

    /** Stable, locale-independent representation of a 1dp length for use in external ids. */
    internal fun format1dp(value: Double): String = String.format(Locale.US, "%.1f", value)

    /** The device-local [dateTime] as an ISO-8601 UTC instant (with a trailing Z), or null when there is none. */
    internal fun toUtcIso(dateTime: LocalDateTime?): String? =
        dateTime?.atZone(ZoneId.systemDefault())?.withZoneSameInstant(ZoneOffset.UTC)?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
