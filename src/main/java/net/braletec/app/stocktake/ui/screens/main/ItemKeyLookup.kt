/*
 * Maps a list index to the key computed for the item there.
 */
package net.braletec.app.stocktake.ui.screens.main

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
