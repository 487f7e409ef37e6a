/*
 * Orders LengthTally items by ascending length; both arguments are cast, so each must be a
 * non-null LengthTally.
 */
package net.braletec.app.stocktake.ui.screens.quick

import net.braletec.app.stocktake.data.database.entities.LengthTally

class RefreshTallyDataComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as LengthTally).length, (b as LengthTally).length)
}
