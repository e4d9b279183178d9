/*
 * Robolectric tests of the WebView clients a BridgePage installs, driven directly with hand-built
 * requests rather than a real page. Each test makes a fresh BridgePage, takes the chrome or view
 * client recorded on its WebView by its shadow, and feeds it permission prompts, file-chooser
 * calls, URL loads, asset requests or a renderer loss. Prompts that wait on the user are settled
 * afterwards through answerPermissions or answerActivity, so assertions read state both before and
 * after that answer. The last two tests destroy the activity and check which GATT links stay open
 * and whether BleKeepAliveService is started or stopped.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Stand-in for the WebView provider's chooser-result parsing, which Robolectric does not have. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * Replaces the static parser: a result counts only with RESULT_OK and a data URI, e.g.
     * RESULT_CANCELED, or OK without data, gives null and the callback receives null.
     */
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class ShellClientsTest {
    /**
     * The asset origin GuardAssetsPathHandler serves; the other origin stands for any foreign
     * page.
     */
    private val trusted = "https://appassets.guard/"
    private val untrusted = "https://evil.example/"

    /** A page's camera/microphone request; [answer] records what the app did with it. */
    private class PageRequest(private val from: String, private vararg val wanted: String) : PermissionRequest() {
        /**
         * Stays "none" while the client waits on a runtime prompt, so a pending request can be
         * told apart from a denied one.
         */
        var answer = "none"
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources(): Array<String> = arrayOf(*wanted)
        /**
         * Joins with ", ", which is the form the assertions expect, e.g. "grant $video, $audio".
         */
        override fun grant(resources: Array<String>) { answer = "grant " + resources.joinToString() }
        override fun deny() { answer = "deny" }
    }

    /**
     * With a null intent, createIntent throws, so the client has to build its own fallback
     * GET_CONTENT.
     */
    private class Chooser(private val accept: String, private val capture: Boolean, private val intent: Intent?) :
        WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = intent ?: throw UnsupportedOperationException()
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a GET with a gesture and is not
     * a redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Registers a resolvable system handler for the intent so that resolveActivity finds one, as
     * the camera capture and the contact links need.
     */
    private fun BridgePage.handles(intent: Intent) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "system"; name = "Handler" } },
    )

    @Test
    fun cameraAndMicrophoneRequestsAreGrantedFromHeldOrPromptedPermissions() {
        val p = BridgePage()
        val chrome = shadowOf(p.webView).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        fun ask(origin: String, vararg resources: String) = PageRequest(origin, *resources).also { chrome.onPermissionRequest(it) }

        // Foreign origins are denied at once, and so is a resource other than camera or
        // microphone, even from the asset origin.
        assertEquals("deny", ask(untrusted, video).answer)
        assertEquals("deny", ask(trusted, PermissionRequest.RESOURCE_MIDI_SYSEX).answer)
        // Camera is not held yet, so the answer stays "none" until answerPermissions settles the
        // prompt.
        val camera = ask(trusted, video)
        p.answerPermissions(granted = true)
        assertEquals("grant $video", camera.answer)
        val microphone = ask(trusted, audio)
        p.answerPermissions(granted = false)
        assertEquals("deny", microphone.answer)
        // Together they are only granted when both permissions are already held.
        assertEquals("deny", ask(trusted, video, audio).answer)
        // Camera was granted through the earlier prompt; with RECORD_AUDIO added both are held, so
        // the pair and audio alone are granted without a prompt.
        shadowOf(p.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("grant $video, $audio", ask(trusted, video, audio).answer)
        assertEquals("grant $audio", ask(trusted, audio).answer)
    }

    @Test
    fun geolocationPromptsAreAnsweredForTheTrustedOriginOnly() {
        val p = BridgePage()
        val chrome = shadowOf(p.webView).webChromeClient
        val answers = mutableListOf<String>()
        // Records each answer as "origin allow retain"; retain is false in every expected entry.
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }

        // The foreign origin is refused at once; the trusted prompts are answered only after
        // answerPermissions, and the last one at once because location is then held.
        chrome.onGeolocationPermissionsShowPrompt(untrusted, callback)
        chrome.onGeolocationPermissionsShowPrompt(trusted, callback)
        p.answerPermissions(granted = false)
        chrome.onGeolocationPermissionsShowPrompt(trusted, callback)
        p.answerPermissions(granted = true)
        chrome.onGeolocationPermissionsShowPrompt(trusted, callback)
        assertEquals(listOf("$untrusted false false", "$trusted false false", "$trusted true false", "$trusted true false"), answers)
    }

    @Test
    fun fileChooserPicksCapturesThroughTheFileProviderOrCancels() {
        val p = BridgePage()
        val chrome = shadowOf(p.webView).webChromeClient
        val chosen = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { chosen += it?.toList() }
        // Asserts the client takes the chooser, then answers the activity it launched and returns
        // that intent.
        fun choose(params: Chooser, resultCode: Int, data: Intent?): Intent {
            assertTrue(chrome.onShowFileChooser(p.webView, callback, params))
            return p.answerActivity(resultCode, data)
        }

        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val picked = Uri.parse("content://media/external/images/1")
        // Without capture, the params' own picker intent is launched and the picked URI is passed
        // back unchanged.
        assertEquals(picker, choose(Chooser("image/*", false, picker), Activity.RESULT_OK, Intent().setData(picked)))

        p.handles(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        // The accept type is matched after trimming and ignoring case, so capture opens the
        // camera; RESULT_OK with no data yields the output URI.
        val camera = choose(Chooser(" Image/JPEG ", true, picker), Activity.RESULT_OK, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Dropping the last two path segments leaves only the FileProvider authority.
        assertEquals("content://com.garberex.plateauguardian.fileprovider", output.toString().substringBeforeLast('/').substringBeforeLast('/'))

        // Without the platform's intent a plain openable GET_CONTENT is used; cancelling answers null.
        val fallback = choose(Chooser(".pdf", false, null), Activity.RESULT_CANCELED, null)
        // The ".pdf" accept type is not narrowed into a MIME type; the fallback asks for any type.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "*/*"), listOf(fallback.action, fallback.type))
        // One callback per choice, in order: picked image, camera output, and null for the cancel.
        assertEquals(listOf(listOf(picked), listOf(output), null), chosen)
    }

    @Test
    fun onlyTheShellLoadsInTheMainFrameAndContactLinksGoToTheSystem() {
        val p = BridgePage()
        val client = shadowOf(p.webView).webViewClient
        // The host is compared without case, so the upper-case asset host stays in the WebView.
        for (url in listOf("about:blank", "about:srcdoc", "https://APPASSETS.guard/index.html")) {
            assertFalse(url, client.shouldOverrideUrlLoading(p.webView, request(url)))
        }
        // A foreign main frame and the http scheme are taken away from the WebView; a sub-frame is
        // not; the string overload overrides too.
        assertTrue(client.shouldOverrideUrlLoading(p.webView, request(untrusted)))
        assertTrue(client.shouldOverrideUrlLoading(p.webView, request("http://appassets.guard/")))
        assertFalse(client.shouldOverrideUrlLoading(p.webView, request(untrusted, mainFrame = false)))
        assertTrue(client.shouldOverrideUrlLoading(p.webView, untrusted))

        // Each contact scheme is handed to its system action with the URI unchanged.
        for ((url, action) in listOf("tel:120" to Intent.ACTION_DIAL, "sms:10086" to Intent.ACTION_SENDTO,
            "smsto:10086" to Intent.ACTION_SENDTO, "mailto:help@example.com" to Intent.ACTION_SENDTO)) {
            p.handles(Intent(action, Uri.parse(url)))
            assertTrue(url, client.shouldOverrideUrlLoading(p.webView, request(url)))
            val started = shadowOf(p.activity).nextStartedActivity
            assertEquals(listOf(action, url), listOf(started.action, started.dataString))
        }
    }

    @Test
    fun assetRequestsAreServedFromPublicAssets() {
        val p = BridgePage()
        val client = shadowOf(p.webView).webViewClient
        // Robolectric's MIME map starts empty, so html is mapped here before the lookup.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("html", "text/html")
        val page = client.shouldInterceptRequest(p.webView, request("https://appassets.guard/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<title>"))
        // A missing asset and a foreign host both return null, leaving the load to the WebView.
        assertNull(client.shouldInterceptRequest(p.webView, request("https://appassets.guard/missing.js")))
        assertNull(client.shouldInterceptRequest(p.webView, "$untrusted/index.html"))
    }

    @Test
    fun aLostRendererRecreatesTheActivity() {
        val p = BridgePage()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The client claims the crash, so the process survives, and posts the recovery.
        assertTrue(shadowOf(p.webView).webViewClient.onRenderProcessGone(p.webView, detail))
        // Runs the posted toast and recreation.
        p.idle()
        assertEquals("页面已恢复，请稍候。", ShadowToast.getTextOfLatestToast())
        assertTrue(p.activity.isDestroyed)
        // The controller now holds a new activity instance.
        assertTrue(p.controller.get() !== p.activity)
    }

    @Test
    fun onDestroyKeepsLiveLinksWithTheKeepAliveService() {
        val p = BridgePage()
        // A live link at destroy time starts the keep-alive service instead of closing the GATT.
        val gatt = p.connect("c1")
        p.controller.destroy()
        val service = ComponentName(p.activity, BleKeepAliveService::class.java)
        assertEquals(service, shadowOf(p.activity.application).nextStartedService.component)
        assertNull(shadowOf(p.activity.application).nextStoppedService)
        assertFalse(shadowOf(gatt).isClosed)
    }

    @Test
    fun onDestroyWithoutLiveLinksCleansUpPendingSessionsAndStopsTheService() {
        val p = BridgePage()
        p.connect("c1")
        // Disconnecting the first link leaves no live one; the second connect stays pending.
        shadowOf(p.adapter!!.getRemoteDevice(MONITOR)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        val second = "24:0A:C4:00:00:02"
        p.call("c2", "connectBleDevice", """{"deviceId":"$second"}""")
        val pending = shadowOf(p.adapter!!.getRemoteDevice(second)).bluetoothGatts.single()
        // With no live link, destroy closes the pending GATT and stops the service.
        p.controller.destroy()
        assertTrue(shadowOf(pending).isClosed)
        assertEquals(ComponentName(p.activity, BleKeepAliveService::class.java), shadowOf(p.activity.application).nextStoppedService.component)
    }
}
