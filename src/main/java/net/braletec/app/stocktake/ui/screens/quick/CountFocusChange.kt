package net.braletec.app.stocktake.ui.screens.quick

internal class CountFocusChange(private val viewModel: QuickPackTallyViewModel) :
    Function1<Boolean, Unit> {
    /**
     * True when the count field gains focus, false when it loses it.
     */
    override fun invoke(p1: Boolean) {
        viewModel.onCountFocusChange(p1)
        return
    }
}
