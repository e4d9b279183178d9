package com.garberex.plateauguardian

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (`mvn -B test-compile exec:exec@start`) runs this through JUnitCore:
 * it starts MainActivity under Robolectric, prints the page it loaded and saves a screenshot.
 * Its name does not match Surefire's test patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val page = shadowOf(activity.findViewById<WebView>(R.id.native_webview)).lastLoadDataWithBaseURL
        println("loaded ${page.historyUrl} (base ${page.baseUrl}): ${page.data.length} characters")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("shot.file", "target/start.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
    }
}
