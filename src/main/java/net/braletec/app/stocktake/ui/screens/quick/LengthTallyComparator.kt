/*
 * Orders any two items by their length field, casting both to LengthTally first, so other element
 * types throw ClassCastException.
 */
package net.braletec.app.stocktake.ui.screens.quick

import net.braletec.app.stocktake.data.database.entities.LengthTally

class LengthTallyComparator<T> : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T
    ): Int = compareValues((o1 as LengthTally).length, (o2 as LengthTally).length)
}
