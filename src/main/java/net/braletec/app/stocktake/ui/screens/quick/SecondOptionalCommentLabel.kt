package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * A second optional-comment label, separate from OptionalCommentLabel.
 * Nothing in this lambda validates or requires the comment.
 */
internal object SecondOptionalCommentLabel : Function2<Composer, Int, Unit> {
  /**
   * The text is a constant, so the flags and the composer are the only inputs that force a redraw.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skips only for flags 0b0010 under mask 0b1011 while the composer is skipping. Otherwise the
    // Text call runs again.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Comment (optional)") } as (Composer, Int) -> Unit
      // The incoming flags are passed through as they arrived.
      content(composer, changed)
    } else {
      // Keeps the label already emitted for this group.
      composer.skipToGroupEnd()
    }
  }
}
