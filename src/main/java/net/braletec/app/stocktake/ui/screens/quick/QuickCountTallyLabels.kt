package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

// Labels of the +N pad in QuickCountTallyColumnContent, numbered by position.
@Composable internal fun TallyLabel1(scaledTypography: Typography) = Text("+1", style = scaledTypography.bodyLarge)
@Composable internal fun TallyLabel2(scaledTypography: Typography) = Text("+5", style = scaledTypography.bodyLarge)
@Composable internal fun TallyLabel3(scaledTypography: Typography) = Text("+10", style = scaledTypography.bodyLarge)
@Composable internal fun TallyLabel4(scaledTypography: Typography) = Text("+15", style = scaledTypography.bodyLarge)
@Composable internal fun TallyLabel5(scaledTypography: Typography) = Text("+20", style = scaledTypography.bodyLarge)
@Composable internal fun TallyLabel6(scaledTypography: Typography) = Text("+50", style = scaledTypography.bodyLarge)
@Composable internal fun TallyLabel7(scaledTypography: Typography) = Text("+100", style = scaledTypography.bodyLarge)
