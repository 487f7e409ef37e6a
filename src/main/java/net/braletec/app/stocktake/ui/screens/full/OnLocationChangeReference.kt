package net.braletec.app.stocktake.ui.screens.full

/**
 * Bound reference to onLocationChange taking one String.
 */
internal class OnLocationChangeReference(private val receiver: Any) :
    Function1<String, Unit> {
    /**
     * Casting throws ClassCastException if the receiver is not a FullStocktakeViewModel.
     */
    override fun invoke(location: String) {
        (receiver as FullStocktakeViewModel).onLocationChange(location)
    }
}
