package com.community.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * Starts the app as a person would see it (not part of the test suite; see README): MainActivity under
 * Robolectric against the API server that -Dapi.base names, printing the texts on screen once the
 * splash is over and, with -Drobolectric.graphicsMode=NATIVE, saving the screen to target/screenshots/app.png.
 */
@RunWith(RobolectricTestRunner::class)
class ShowApp {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)

    @Test fun show() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitUntil(10_000) { "Loading…" !in screenTexts(rule) }
        println(screenTexts(rule).joinToString("\n", "--- on screen ---\n", "\n---"))
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) {
            return println("No screenshot: it needs -Drobolectric.graphicsMode=NATIVE (native graphics, x86_64 only)")
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/app.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to $out")
        }
    }
}
