/*
 * Runs the app against BackendStandIn under Robolectric, with native graphics on a fixed 360x640
 * dp xhdpi screen. The backend URL goes into the syrilia.base_url system property in @BeforeClass,
 * so it is set before the activity launches. The single test waits until nothing shows
 * indeterminate progress. It then draws the window's decor view into a bitmap and saves it as a
 * PNG.
 */
package com.syrilia.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.syrilia.chat.stubs.backend.BackendStandIn
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): boots the app from MainActivity as the manifest names it, on the
 * backend stand-in, and writes a PNG of the screen it shows. Not a test (skipped by `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // start() returns the same base URL on every call in this JVM, so any class that calls
            // it again gets the same server.
            System.setProperty("syrilia.base_url", BackendStandIn.start())
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Loading counts as done once no node reports indeterminate progress. If one remains after
        // 10 seconds, waitUntil throws and no PNG is written.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // The path comes from the start.png system property, or defaults to target/start.png.
        // absoluteFile resolves it against the working directory, so the printed path is complete.
        val out = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        scenario.onActivity {
            val view = it.window.decorView
            // The qualifiers give a 720x1280-pixel screen: 360x640 dp at xhdpi's 2x density. The
            // bitmap takes whatever size the laid-out decor view has.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Creates the output folder on a first run, so the stream can open.
            out.parentFile.mkdirs()
            out.outputStream().use { s -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, s) }
        }
        println("Screen written to $out")
    }
}
