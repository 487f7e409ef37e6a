package net.braletec.app.stocktake.ui.screens.quick

class ContentTypeForIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Throws IndexOutOfBoundsException unless index is within 0 until items.size.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
