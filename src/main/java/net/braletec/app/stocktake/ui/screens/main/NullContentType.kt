package net.braletec.app.stocktake.ui.screens.main

// Every list item has no content type.
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null puts every item under one shared type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
