package com.norsadex.minigrocery

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, no test of its own: launches MainActivity under Robolectric, the app's host
 * here, and saves a screenshot of its window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class Launch {
    @Test fun start() {
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // setup() has laid out the window at the 360x720dp @Config size; a zero width or height
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Resolved against the working directory, and made absolute so the printed path is
        // complete.
        val file = File("target/screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the app: $file")
    }
}
