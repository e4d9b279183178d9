package com.garberex.plateauguardian

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import guardserver.GuardServer
import java.io.File
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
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
 * it starts MainActivity under Robolectric, prints the page it loaded and saves a screenshot; then
 * NativeGuardActivity against the guard-server and keystore stand-ins, past its splash, and saves its screenshot.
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

        screenshot(activity.window.decorView, File(System.getProperty("shot.file", "target/start.png")))
    }

    @Test
    fun startNative() {
        FakeAndroidKeyStore.install()
        val server = GuardServer(0, "8888", Paths.get("stubs/guard-server/readings.csv")).start()
        System.setProperty("plateauguardian.apiBase", server.baseUrl())
        try {
            val activity = Robolectric.buildActivity(NativeGuardActivity::class.java).setup().get()
            // The splash leaves for Login after 1 s; the login screen then asks the server for the status.
            repeat(30) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
            val out = File(System.getProperty("shot.file", "target/start.png")).let { File(it.absoluteFile.parentFile, "start-native.png") }
            screenshot(activity.window.decorView, out)
        } finally {
            server.stop()
        }
    }

    private fun screenshot(view: View, out: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
    }
}
