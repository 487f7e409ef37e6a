/*
 * Collects export rows from a list of child stocktakes, groups them into one section per
 * normalized PLU key, and returns either the sorted sections or a failure message. Both public
 * entry points feed buildSections, which picks a collector by each child's tally type. Each
 * collector reads the child's data through the two DAOs, taking only the first emission of any
 * Flow. Sections can then be narrowed to a chosen set of coded PLUs and/or the blank-PLU section.
 */
package net.braletec.app.stocktake.util.export

import kotlinx.coroutines.flow.first
import net.braletec.app.stocktake.data.database.dao.StocktakeDao
import net.braletec.app.stocktake.data.database.dao.TallyDao
import net.braletec.app.stocktake.data.database.entities.Stocktake

class ConsolidatedExportAggregator(
    private val stocktakeDao: StocktakeDao,
    private val tallyDao: TallyDao
) {

    /**
     * Passing null for both filters tells buildSections to keep every section.
     */
    suspend fun aggregateFull(
        childStocktakes: List<Stocktake>
    ): ConsolidatedAggregateResult {
        return buildSections(
            childStocktakes = childStocktakes,
            includeOnly = null,
            includeBlankPlu = null
        )
    }

    /**
     * The raw input is parsed into coded PLU keys plus a flag for blank PLUs. Input that yields
     * neither fails at once without touching the database.
     */
    suspend fun aggregateSelectedPlus(
        childStocktakes: List<Stocktake>,
        pluListInput: String
    ): ConsolidatedAggregateResult {
        val (selected, includeBlank) = PluNormalizer.parsePluFilterInput(pluListInput)
        if (selected.isEmpty() && !includeBlank) {
            return ConsolidatedAggregateResult.Failure("Enter at least one PLU or blank")
        }

        return buildSections(
            childStocktakes = childStocktakes,
            includeOnly = selected,
            includeBlankPlu = includeBlank
        )
    }

    /**
     * Only the callers above reach this method, and they pass both filters as null or both as
     * non-null; the filter branch depends on that to dereference includeOnly.
     */
    private suspend fun buildSections(
        childStocktakes: List<Stocktake>,
        includeOnly: Set<PluNormalizer.PluKey.Coded>?,
        includeBlankPlu: Boolean?
    ): ConsolidatedAggregateResult {
        val allRows = mutableListOf<ConsolidatedDetailRow>()

        // Children are visited in list order, so rows within a section keep that order.
        for (child in childStocktakes) {
            when (child.tallyType) {
                net.braletec.app.stocktake.data.database.entities.TallyType.COUNT ->
                    allRows.addAll(collectCountRows(child))
                net.braletec.app.stocktake.data.database.entities.TallyType.LENGTH ->
                    allRows.addAll(collectLengthRows(child))
                net.braletec.app.stocktake.data.database.entities.TallyType.PACK ->
                    allRows.addAll(collectPackRows(child))
                net.braletec.app.stocktake.data.database.entities.TallyType.SCAN ->
                    allRows.addAll(collectScanRows(child))
                // FULL children add no rows.
                net.braletec.app.stocktake.data.database.entities.TallyType.FULL -> Unit
            }
        }

        if (allRows.isEmpty()) {
            return ConsolidatedAggregateResult.Failure("No data to export")
        }

        // Rows from different children that share a normalized PLU key land in the same section.
        val grouped = allRows.groupBy { it.pluKey }
        val hasBlankSection = grouped.containsKey(PluNormalizer.PluKey.Blank)

        val sections = grouped.map { (pluKey, rows) ->
            PluSection(
                pluKey = pluKey,
                displayPlu = PluNormalizer.displayPlu(pluKey),
                rows = rows
            )
        }.sortedBy { it.pluKey }.let { allSections ->
            // No filter given: full export of every section
            if (includeOnly == null && includeBlankPlu == null) {
                if (hasBlankSection) {
                    allSections
                } else {
                    allSections.filterNot { it.pluKey is PluNormalizer.PluKey.Blank }
                }
            } else {
                // A blank section survives only when the blank flag was set; a coded section
                // survives only when its key is in the parsed set.
                allSections.filter { section ->
                    when (section.pluKey) {
                        is PluNormalizer.PluKey.Blank -> includeBlankPlu == true && hasBlankSection
                        is PluNormalizer.PluKey.Coded -> includeOnly!!.contains(section.pluKey)
                    }
                }
            }
        }

        // With a filter, an empty result means no section matched, for example input 123 when the
        // rows only carry PLU 456; without one, it means every section was dropped.
        if (sections.isEmpty()) {
            val message = if (includeOnly != null) {
                "No matching PLU sections to export"
            } else {
                "No data to export"
            }
            return ConsolidatedAggregateResult.Failure(message)
        }

        return ConsolidatedAggregateResult.Success(sections)
    }

    private suspend fun collectCountRows(child: Stocktake): List<ConsolidatedDetailRow> {
        // Only the first tally of the stocktake is read, and getTalliesByStocktakeId is sampled
        // once with first().
        val tally = tallyDao.getTalliesByStocktakeId(child.id).first().firstOrNull()
        val countTally = tally?.let { tallyDao.getCountTallyByTallyId(it.id) }
        val quantity = countTally?.count ?: 0

        // A child with a zero count and no PLU adds nothing. A zero count with a PLU still
        // produces a row, so that PLU keeps a section.
        if (quantity == 0 && child.plu.isNullOrBlank()) return emptyList()

        return listOf(
            ConsolidatedDetailRow(
                product = child.name,
                type = "Count",
                location = child.location.orEmpty(),
                pack = "",
                total = quantity.toDouble(),
                comment = child.comment.orEmpty(),
                pluKey = PluNormalizer.normalizeKey(child.plu)
            )
        )
    }

    private suspend fun collectLengthRows(child: Stocktake): List<ConsolidatedDetailRow> {
        // A null total from the DAO is treated as 0.0, with the same skip rule as count children.
        val totalLength = stocktakeDao.getTotalLength(child.id) ?: 0.0
        if (totalLength == 0.0 && child.plu.isNullOrBlank()) return emptyList()

        return listOf(
            ConsolidatedDetailRow(
                product = child.name,
                type = "Length",
                location = child.location.orEmpty(),
                pack = "",
                total = totalLength,
                comment = child.comment.orEmpty(),
                pluKey = PluNormalizer.normalizeKey(child.plu)
            )
        )
    }

    private suspend fun collectPackRows(child: Stocktake): List<ConsolidatedDetailRow> {
        // One row per pack tally. Product, comment and PLU come from the pack tally itself, not
        // from the child, so one child can feed several PLU sections.
        val packTallies = stocktakeDao.getPackTalliesByStocktakeId(child.id).first()
        return packTallies.map { tally ->
            ConsolidatedDetailRow(
                product = tally.productName,
                type = "Pack",
                location = child.location.orEmpty(),
                pack = tally.packName,
                total = tally.totalCount,
                comment = tally.comment.orEmpty(),
                pluKey = PluNormalizer.normalizeKey(tally.plu)
            )
        }
    }

    private suspend fun collectScanRows(child: Stocktake): List<ConsolidatedDetailRow> {
        // Every tally of the child is walked, and each of its scan tallies becomes a row keyed by
        // the scan's own PLU with an empty comment.
        val tallies = tallyDao.getTalliesByStocktakeId(child.id).first()
        val rows = mutableListOf<ConsolidatedDetailRow>()

        tallies.forEach { tally ->
            val scanTallies = tallyDao.getScanTalliesByTallyId(tally.id)
            scanTallies.forEach { scan ->
                rows += ConsolidatedDetailRow(
                    product = child.name,
                    type = "Scan",
                    location = child.location.orEmpty(),
                    pack = "",
                    total = scan.count.toDouble(),
                    comment = "",
                    pluKey = PluNormalizer.normalizeKey(scan.plu)
                )
            }
        }

        return rows
    }
}
