/*
 * Index-based key function that looks up items[index] and applies the per-item key function to it.
 */
package net.braletec.app.stocktake.ui.screens.full

internal class ItemKeyLambda(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
