package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * A second "PLU" label, separate from PluLabel. Changing this
 * text leaves the other label as it is.
 */
internal object SecondPluLabel : Function2<Composer, Int, Unit> {
  /**
   * The text is fixed, so the flag check alone decides whether the label is redrawn.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. Otherwise the
    // label is composed again.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("PLU") } as (Composer, Int) -> Unit
      // The caller's flags are passed straight through.
      content(composer, changed)
    } else {
      // The earlier "PLU" output stays in place.
      composer.skipToGroupEnd()
    }
  }
}
