/*
 * Supplies the tally screen's fixed title as a composable function object, styled with titleLarge
 * from the scaled typography passed in.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

class QuickCountTallyScreenTitle(
    private val scaledTypography: Typography
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Count Tally", style = scaledTypography.titleLarge)
    }
}
