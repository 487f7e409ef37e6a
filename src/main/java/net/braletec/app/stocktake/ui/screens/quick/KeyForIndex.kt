package net.braletec.app.stocktake.ui.screens.quick

class KeyForIndex(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException unless index is within 0 until items.size.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
