package net.braletec.app.stocktake.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * The app theme: Material 3 with the plain light or dark colour scheme of the system setting.
 */
@Composable
fun StockTakeTheme(content: @Composable () -> Unit) {
    // Only the stock Material schemes are used, with no dynamic colour, so the palette depends on
    // the dark-mode setting alone.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}

/** Tablet mode enlarges text by the factor it uses for enlarged controls. */
private const val TABLET_SCALE = 1.5f

/**
 * Returns [typography] with every style's font size and line height scaled up in tablet mode,
 * unchanged otherwise.
 */
fun scaleForTabletMode(typography: Typography, isTablet: Boolean): Typography {
    // Outside tablet mode the same instance comes back, not a copy.
    if (!isTablet) return typography
    // With the 1.5 factor, 16.sp text on a 24.sp line becomes 24.sp text on a 36.sp line.
    fun TextStyle.scaled() = copy(fontSize = fontSize * TABLET_SCALE, lineHeight = lineHeight * TABLET_SCALE)
    return with(typography) {
        // The arguments are positional and follow the constructor's display, headline, title,
        // body, label order. Reordering them would swap styles without any error.
        Typography(
            displayLarge.scaled(), displayMedium.scaled(), displaySmall.scaled(),
            headlineLarge.scaled(), headlineMedium.scaled(), headlineSmall.scaled(),
            titleLarge.scaled(), titleMedium.scaled(), titleSmall.scaled(),
            bodyLarge.scaled(), bodyMedium.scaled(), bodySmall.scaled(),
            labelLarge.scaled(), labelMedium.scaled(), labelSmall.scaled()
        )
    }
}
