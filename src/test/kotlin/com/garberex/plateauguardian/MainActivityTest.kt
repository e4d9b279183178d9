package com.garberex.plateauguardian

import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun getDeviceInfoThroughThePageBridgeIsResolvedWithTheDeviceInfo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.native_webview)
        val bridge = shadowOf(webView).getJavascriptInterface("PGNativeShellBridge")

        bridge.javaClass.getMethod("postMessage", String::class.java)
            .invoke(bridge, """{"id":"req-1","method":"getDeviceInfo","payload":{}}""")
        ShadowLooper.idleMainLooper()

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("window.__PGNativeShell"))
        assertTrue(script, script.contains("runtime.__resolve(\"req-1\", {"))
        assertTrue(script, script.contains("\"platform\":\"android\""))
        assertTrue(script, script.contains("\"screenWidth\":"))
    }
}
