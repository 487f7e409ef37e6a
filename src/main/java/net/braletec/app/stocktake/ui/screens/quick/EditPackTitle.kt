package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Singleton title "Edit Pack" for the edit flow. It has no inputs, so the skip decision depends
 * only on the change flags and the composer.
 */
internal object EditPackTitle : Function2<Composer, Int, Unit> {
  /**
   * E.g. changed = 0b0001 masks to 0b0001, so the title composes; 0b0010 skips if the composer is
   * skipping.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. In that case
    // skipToGroupEnd leaves the existing title in place.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Edit Pack") } as (Composer, Int) -> Unit
      content(composer, changed)
    } else {
      // Without this call the composer's groups would not match the earlier composition.
      composer.skipToGroupEnd()
    }
  }
}
