package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class QuickPackNavigationIcon(private val onNavigateBack: () -> Unit) {
    @Composable operator fun invoke() {
        // Clicking calls onNavigateBack directly; the icon content is backIcon.
        IconButton(onClick = onNavigateBack, content = ComposableSingletonsQuickPackTallyScreenKt.backIcon)
    }
}
