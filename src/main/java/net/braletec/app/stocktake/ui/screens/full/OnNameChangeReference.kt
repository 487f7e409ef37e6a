package net.braletec.app.stocktake.ui.screens.full

/**
 * Bound reference to onNameChange with arity 1.
 */
internal class OnNameChangeReference(private val receiver: Any) :
    Function1<String, Unit> {
    /**
     * Receiver must be a FullStocktakeViewModel or the cast throws ClassCastException.
     */
    override fun invoke(name: String) {
        // Call the bound function on the receiver.
        (receiver as FullStocktakeViewModel).onNameChange(name)
    }
}
