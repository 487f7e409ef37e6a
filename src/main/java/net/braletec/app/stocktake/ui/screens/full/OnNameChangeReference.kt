package net.braletec.app.stocktake.ui.screens.full

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onNameChange with arity 1; the descriptor must match the method's JVM
 * signature.
 */
internal class OnNameChangeReference(receiver: Any) :
    FunctionReferenceImpl(1, receiver, FullStocktakeViewModel::class.java, "onNameChange", "onNameChange(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    /**
     * Receiver must be a FullStocktakeViewModel or the cast throws ClassCastException.
     */
    override fun invoke(name: String) {
        // Call the bound function on the receiver.
        (receiver as FullStocktakeViewModel).onNameChange(name)
    }
}
