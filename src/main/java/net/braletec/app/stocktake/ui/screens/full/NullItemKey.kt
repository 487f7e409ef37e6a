package net.braletec.app.stocktake.ui.screens.full

// Default per-item lambda for lazy list items: yields null for any item
internal object NullItemKey : Function1<Any?, Any?> {
    /**
     * Null key means the list falls back to position-based identity.
     */
    override fun invoke(item: Any?): Any? = null
}
