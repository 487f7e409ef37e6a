/*
 * Maps a list index to the content type of the item at that position.
 */
package net.braletec.app.stocktake.ui.screens.main

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
