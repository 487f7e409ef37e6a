/*
 * Turns each emitted tally list into UI state by loading every tally's length entries from the
 * DAO, merging entries whose lengths match within one tally, then storing them sorted with their
 * metre total. It works directly on the view model's _isUpdating flag, tallyDao, lengthsMatch and
 * _uiState.
 */
package net.braletec.app.stocktake.ui.screens.quick

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.Tally

class TallyListCollector(private val viewModel: QuickLengthTallyViewModel) : FlowCollector<List<Tally>> {
    override suspend fun emit(tallies: List<Tally>) {
        val isUpdating = viewModel._isUpdating.value
        android.util.Log.d(
            "StockTake",
            "Flow collect triggered, _isUpdating=$isUpdating"
        )
        // Don't update UI state while an update is in progress
        if (isUpdating) {
            android.util.Log.d("StockTake", "Flow: Skipping update because _isUpdating=true")
            // The emission is dropped, not deferred, so the state stays as it was until the flow
            // emits again.
            return
        }

        // Fetch all length tallies for all tallies
        val allLengthTallies = mutableListOf<LengthTally>()
        for (tally in tallies) {
            // One query per tally, so a list of n tallies costs n queries.
            val lengthTalliesForThisTally = viewModel.tallyDao.getLengthTalliesByTallyId(tally.id)
            // Ensure tallyId is correct
            allLengthTallies.addAll(lengthTalliesForThisTally.map { 
                // Rebuilds each entry with the id of the tally being iterated, so the merge below
                // groups by that id.
                LengthTally(tally.id, it.length, it.count) 
            })
        }

        android.util.Log.d(
            "StockTake",
            "Flow: Raw length tallies from DB: ${allLengthTallies.map { "${it.length}m (count=${it.count})" }}"
        )

        // Merge any duplicate lengths within the same tally
        val mergedTallies = mutableListOf<LengthTally>()
        for (tally in allLengthTallies) {
            // The match uses lengthsMatch rather than equality, and the first entry found keeps
            // its length while the counts are added.
            val existingIndex = mergedTallies.indexOfFirst { viewModel.lengthsMatch(it.length, tally.length) && it.tallyId == tally.tallyId }
            if (existingIndex >= 0) {
                // Merge with existing entry
                val existing = mergedTallies[existingIndex]
                mergedTallies[existingIndex] = LengthTally(existing.tallyId, existing.length, existing.count + tally.count)
                android.util.Log.w("StockTake", "Merged duplicate length entry: ${tally.length}m (count ${tally.count}) into ${existing.length}m (total count: ${existing.count + tally.count})")
            } else {
                mergedTallies.add(tally)
            }
        }

        android.util.Log.d(
            "StockTake",
            "Flow: Merged length tallies: ${mergedTallies.map { "${it.length}m (count=${it.count})" }}"
        )

        // For example, 2.4 m with count 3 plus 3.0 m with count 2 gives 7.2 + 6.0 = 13.2.
        val totalMetres = mergedTallies.sumOf { it.length * it.count }
        // Update UI state
        viewModel._uiState.update { currentState ->
            android.util.Log.d("StockTake", "Flow: Updating UI state with ${mergedTallies.size} tallies")
            // The sort is by length alone, so entries from different tallies are interleaved.
            currentState.copy(
                tallies = mergedTallies.sortedBy { it.length },
                totalLength = totalMetres
            )
        }
    }
}
