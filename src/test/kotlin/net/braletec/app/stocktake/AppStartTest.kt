/*
 * Starts MainActivity under Robolectric with native graphics and checks that a text containing
 * "Stock" is shown. It then draws the window's decor view into a bitmap and saves it as a PNG. The
 * compose rule launches the activity before the test body runs.
 */
package net.braletec.app.stocktake

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start: MainActivity under Robolectric; a picture of the first screen goes to target/screenshots. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMainScreen() {
        compose.waitForIdle()
        // onFirst is needed because the substring can match several nodes, and a single-node query
        // fails on more than one match.
        compose.onAllNodesWithText("Stock", substring = true).onFirst().assertIsDisplayed()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The folder must exist before outputStream opens the file. PNG is lossless, so the
        // quality of 100 is ignored.
        File("target/screenshots").mkdirs()
        File("target/screenshots/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
