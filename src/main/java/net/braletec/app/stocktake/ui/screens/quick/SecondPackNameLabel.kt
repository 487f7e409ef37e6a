package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * A second "Pack Name" label, separate from PackNameLabel. Editing
 * one of them does not change the other.
 */
internal object SecondPackNameLabel : Function2<Composer, Int, Unit> {
  /**
   * Nothing here reads state, so the label is drawn again only when the flags or the composer
   * require it.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. In every other
    // case the Text call runs.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Pack Name") } as (Composer, Int) -> Unit
      // The flags are passed through unchanged.
      content(composer, changed)
    } else {
      // Reuses the "Pack Name" text already emitted.
      composer.skipToGroupEnd()
    }
  }
}
