package net.braletec.app.stocktake.ui.screens.full

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onLocationChange taking one String; name and descriptor must match the real
 * method.
 */
internal class OnLocationChangeReference(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        FullStocktakeViewModel::class.java,
        "onLocationChange",
        "onLocationChange(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Unit> {
    /**
     * Casting throws ClassCastException if the receiver is not a FullStocktakeViewModel.
     */
    override fun invoke(location: String) {
        (receiver as FullStocktakeViewModel).onLocationChange(location)
    }
}
