package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * A second count label whose "50*6" is hint text only. It is separate from
 * TotalCountLabel, so edits here do not reach that label.
 */
internal object SecondTotalCountLabel : Function2<Composer, Int, Unit> {
  /**
   * Same text as TotalCountLabel but a separate object, so both can change independently.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. Every other
    // case re-emits the Text.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Total Count (e.g., 50*6)") } as (Composer, Int) -> Unit
      // Flags are passed to the inner lambda unchanged.
      content(composer, changed)
    } else {
      // Leaves the earlier count label in place.
      composer.skipToGroupEnd()
    }
  }
}
