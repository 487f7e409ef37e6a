package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Singleton label for the count field. The example "50*6" is hint text only; no expression is
 * parsed or evaluated here.
 */
internal object TotalCountLabel : Function2<Composer, Int, Unit> {
  /**
   * The label reads no state, so a redraw depends only on the flags and the composer.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // The body is skipped only for flags 0b0010 under mask 0b1011 while the composer is skipping.
    // Every other flag value re-emits the label.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Total Count (e.g., 50*6)") } as (Composer, Int) -> Unit
      // The caller's flags go to the inner lambda unchanged.
      content(composer, changed)
    } else {
      // The previously emitted label is kept as is.
      composer.skipToGroupEnd()
    }
  }
}
