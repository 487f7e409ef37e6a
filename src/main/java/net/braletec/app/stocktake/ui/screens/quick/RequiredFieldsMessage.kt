package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Constant label for the quick pack tally screen. It is held in a singleton so the same lambda
 * instance is reused on every composition.
 */
internal object RequiredFieldsMessage : Function2<Composer, Int, Unit> {
  /**
   * The label text is fixed and reads no state, so only the changed flags and the composer's
   * skipping mode decide whether it is drawn again.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Skip only when the flags under mask 0b1011 read exactly 0b0010 and the composer allows
    // skipping. Any other flag value redraws the text.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable { Text("Please fill in all required fields") } as (Composer, Int) -> Unit
      // The changed flags are handed on unchanged to the wrapped lambda.
      content(composer, changed)
    } else {
      // Keeps the earlier text in place instead of emitting it again.
      composer.skipToGroupEnd()
    }
  }
}
