package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Button content for "Save". It takes a RowScope receiver, so its flag mask also covers the bits
 * for that argument.
 */
internal object SaveButtonText : Function3<RowScope, Composer, Int, Unit>
    {
  /**
   * The RowScope comes from the button's content slot. Nothing here depends on it, so the label
   * lays out the same in any row.
   */
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skips only when the flags under mask 0b1010001 equal 0b0010000 and the composer is skipping.
    // The rowScope argument is accepted but never read.
    if (changed and 0b1010001 != 0b0010000 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Save") } as (Composer, Int) -> Unit
      // Only the composer and flags are forwarded; the RowScope is dropped here.
      content(composer, changed)
    } else {
      // Keeps the earlier "Save" text when nothing changed.
      composer.skipToGroupEnd()
    }
  }
}
