/*
 * Waits for the app's title text, collects every text from the unmerged semantics tree, then draws
 * the activity's decor view into a bitmap and saves it as a PNG. The qualifiers fix a 411x891 dp
 * screen at xhdpi (2x density), so the screen is 822x1782 px. NATIVE graphics mode lets the draw
 * call render real pixels.
 */
package com.example.chessapp.tools

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.chessapp.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users do (the launcher activity, Robolectric as the Android host), prints the
 * texts on screen and writes a PNG. Not a unit test: RunApp.main runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        // waitUntil throws if no node with that text shows up within 10 s.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("StrategiX")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        // The unmerged tree lists texts inside merged nodes separately; each node's Text property
        // is a list, hence flatMap.
        val texts = rule.onAllNodes(SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .map { it.text }
        println("ON SCREEN (${texts.size} texts):")
        texts.forEach { println("  | $it") }
        // The system property app.screenshot overrides the default, and a relative path resolves
        // against the working directory.
        val out = File(System.getProperty("app.screenshot", "target/app-screen.png")).absoluteFile
        out.parentFile.mkdirs()
        val decor = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread, where the view hierarchy must be touched.
        rule.runOnUiThread { decor.draw(Canvas(bmp)) }
        // PNG is lossless, so the quality of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${out.path} ${bmp.width}x${bmp.height}")
    }
}
