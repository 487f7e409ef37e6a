package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Singleton title "Delete Pack". It has no inputs, so only the change flags and the composer
 * decide whether it redraws.
 */
internal object DeletePackTitle : Function2<Composer, Int, Unit> {
  /**
   * E.g. changed = 0b1110 masks to 0b1010, not 0b0010, so the title composes even when the
   * composer is skipping.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. In that case
    // skipToGroupEnd keeps the current title.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Delete Pack") } as (Composer, Int) -> Unit
      // changed is forwarded as received.
      content(composer, changed)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
