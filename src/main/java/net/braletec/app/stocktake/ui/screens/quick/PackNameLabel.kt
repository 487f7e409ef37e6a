package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Constant "Pack Name" label held as a singleton lambda. It carries no parameters, so only the
 * change flags and the composer decide whether it redraws.
 */
internal object PackNameLabel : Function2<Composer, Int, Unit> {
  /**
   * E.g. changed = 0b1010 masks to 0b1010, so "Pack Name" composes again even while skipping.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only when the flags under mask 0b1011 equal 0b0010 and the composer is skipping. Every
    // other case re-runs the Text call.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Pack Name") } as (Composer, Int) -> Unit
      content(composer, changed)
    } else {
      // Skipping must still close the group, or later groups would fall out of step.
      composer.skipToGroupEnd()
    }
  }
}
