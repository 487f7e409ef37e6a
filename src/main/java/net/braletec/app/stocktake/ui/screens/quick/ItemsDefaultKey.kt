/*
 * Key function that maps every item, null included, to null.
 */
package net.braletec.app.stocktake.ui.screens.quick

object ItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
