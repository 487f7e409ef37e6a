/*
 * Turns raw PLU text into a comparable key and parses and applies PLU filters. Null or
 * whitespace-only input becomes Blank, and all other input becomes Coded after trimming and
 * removing leading zeros. Keys sort Coded first, by their normalized text, with Blank last.
 * parsePluFilterInput returns coded keys and a blank flag, which matchesFilter then checks keys
 * against.
 */
package net.braletec.app.stocktake.util.export

object PluNormalizer {

    sealed class PluKey : Comparable<PluKey> {
        data object Blank : PluKey() {
            override fun compareTo(other: PluKey): Int = when (other) {
                is Blank -> 0
                is Coded -> 1
            }
        }

        /** [normalized] is trimmed and leading-zero-stripped (same rule as [normalizeKey]). */
        data class Coded(val normalized: String) : PluKey() {
            /**
             * String order, not numeric: "10" sorts before "9".
             */
            override fun compareTo(other: PluKey): Int = when (other) {
                is Blank -> -1
                is Coded -> normalized.compareTo(other.normalized)
            }
        }
    }

    fun normalizeKey(plu: String?): PluKey {
        val stripped = plu?.trim() ?: ""
        if (stripped.isEmpty()) return PluKey.Blank
        // "007" becomes "7"; "000" strips to empty and is kept as "0", so an all-zero code stays
        // Coded instead of turning Blank.
        var s = stripped.trimStart('0')
        if (s.isEmpty()) s = "0"
        return PluKey.Coded(s)
    }

    fun displayPlu(key: PluKey): String = when (key) {
        is PluKey.Blank -> "Blank PLU"
        is PluKey.Coded -> key.normalized
    }

    /**
     * Parses comma-separated filter input: normalized PLU keys and `blank` (case-insensitive).
     */
    fun parsePluFilterInput(input: String): Pair<Set<PluKey.Coded>, Boolean> {
        val codes = mutableSetOf<PluKey.Coded>()
        var includeBlank = false
        input.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { token ->
                when {
                    // "Blank" in any case sets the flag instead of becoming a code; other tokens
                    // are normalized, so "012" filters as "12" and duplicates collapse in the set.
                    token.equals("blank", ignoreCase = true) -> includeBlank = true
                    else -> when (val key = normalizeKey(token)) {
                        is PluKey.Blank -> { /* unreachable: non-empty token */ }
                        is PluKey.Coded -> codes.add(key)
                    }
                }
            }
        return codes to includeBlank
    }

    fun matchesFilter(
        key: PluKey,
        codedFilter: Set<PluKey.Coded>,
        includeBlank: Boolean,
    ): Boolean = when (key) {
        is PluKey.Blank -> includeBlank
        is PluKey.Coded -> key in codedFilter
    }
}
