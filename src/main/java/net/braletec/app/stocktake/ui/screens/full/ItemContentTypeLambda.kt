/*
 * Turns a per-item contentType function into an index-based one; an out-of-range index throws from
 * the list lookup.
 */
package net.braletec.app.stocktake.ui.screens.full

internal class ItemContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
