package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Singleton lambda for the "PLU" label. It reads no state, so once composed it can be skipped
 * until the caller forces recomposition.
 */
internal object PluLabel : Function2<Composer, Int, Unit> {
  /**
   * E.g. changed = 0b0010 gives 0b0010 and skips when the composer is skipping; changed = 0
   * composes.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only when the flags under mask 0b1011 equal 0b0010 and the composer is skipping.
    // Otherwise the label is emitted again.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("PLU") } as (Composer, Int) -> Unit
      // Forwards changed untouched to the Text lambda.
      content(composer, changed)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
