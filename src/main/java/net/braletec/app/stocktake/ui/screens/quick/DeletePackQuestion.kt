package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Singleton text for the delete confirmation. It only shows the question; the deletion itself runs
 * wherever the Delete button's action is handled.
 */
internal object DeletePackQuestion : Function2<Composer, Int, Unit> {
  /**
   * E.g. changed = 0b0110 masks to 0b0010 and may skip; 0b0011 masks to 0b0011 and always
   * composes.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. Every other
    // flag value re-emits the question.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Are you sure you want to delete this pack?") } as (Composer, Int) -> Unit
      // The flags go through unchanged, so the inner lambda sees the same ones.
      content(composer, changed)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
