/*
 * Hosts the app's Compose UI: on creation it sets the content to the StockTake theme wrapping the
 * main content, which is built from this activity and then invoked.
 */
package net.braletec.app.stocktake

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import net.braletec.app.stocktake.ui.theme.StockTakeTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            StockTakeTheme {
                MainActivityContent(this@MainActivity)()
            }
        }
    }
}
