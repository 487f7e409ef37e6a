/*
 * Renders the fixed step texts of the tally pad, +1 to +100, each as one Text in the bodyLarge
 * style of the typography the caller passes. The caller's scaling therefore sets their size, and
 * they keep no state.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

// Labels of the +N pad in QuickCountTallyColumnContent, named by the step they show.
@Composable internal fun PlusOneLabel(scaledTypography: Typography) = Text("+1", style = scaledTypography.bodyLarge)
/**
 * Each label reads its style on every call, so a new scaledTypography restyles them all on
 * recomposition.
 */
@Composable internal fun PlusFiveLabel(scaledTypography: Typography) = Text("+5", style = scaledTypography.bodyLarge)
@Composable internal fun PlusTenLabel(scaledTypography: Typography) = Text("+10", style = scaledTypography.bodyLarge)
@Composable internal fun PlusFifteenLabel(scaledTypography: Typography) = Text("+15", style = scaledTypography.bodyLarge)
@Composable internal fun PlusTwentyLabel(scaledTypography: Typography) = Text("+20", style = scaledTypography.bodyLarge)
@Composable internal fun PlusFiftyLabel(scaledTypography: Typography) = Text("+50", style = scaledTypography.bodyLarge)
@Composable internal fun PlusHundredLabel(scaledTypography: Typography) = Text("+100", style = scaledTypography.bodyLarge)
