/*
 * Draws the Material Add icon, described as "Add Pack" for accessibility, as a composable body
 * that Compose can skip when recomposing.
 */
package net.braletec.app.stocktake.ui.screens.quick

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal object AddPackIcon : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The icon is drawn again unless the changed bits under mask 0b1011 equal 0b0010 and the
    // composer is skipping.
    if (changed and 0b1011 != 0b0010 || !composer.skipping) {
      // A composable lambda compiles to (Composer, Int) -> Unit, so it can run with this composer.
      @Suppress("UNCHECKED_CAST")
      val content = @Composable {
        Icon(
          imageVector = Icons.Default.Add,
          contentDescription = "Add Pack"
        )
      } as (Composer, Int) -> Unit
      content(composer, changed)
    } else {
      // Keeps the icon drawn last time.
      composer.skipToGroupEnd()
    }
  }
}
