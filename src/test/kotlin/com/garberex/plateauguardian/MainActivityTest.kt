/*
 * BridgePage drives MainActivity's JavaScript bridge the way the page would. It builds the
 * activity, calls the bridge's postMessage by reflection, and drains the main looper one task at a
 * time. After each task it reads the newest evaluated script for a runtime.__resolve or __reject
 * call and stores the parsed value by request id. Tests then claim answers with resolved or
 * rejected, which remove them, so an empty map at the end shows that nothing unexpected arrived.
 * answerPermissions and answerActivity feed system results back, so flows waiting on them can go
 * on.
 */
package com.garberex.plateauguardian

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/**
 * Plays the page for bridge tests: starts MainActivity (keeping its controller), posts {id, method, payload}
 * to PGNativeShellBridge and keeps every __resolve/__reject it evaluates, by request id.
 */
class BridgePage {
    /**
     * setup() takes the activity through create, start and resume, so the WebView and its
     * interface exist before the first post; the controller stays public so a test can drive the
     * lifecycle further.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView: WebView = activity.findViewById(R.id.native_webview)
    /**
     * getJavascriptInterface hands back a plain Object, so postMessage is reached by reflection in
     * post.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("PGNativeShellBridge")
    /**
     * Request id mapped to (resolve or reject, parsed value); a second answer for the same id
     * overwrites the first.
     */
    private val answers = HashMap<String, Pair<String, Any>>()
    /**
     * Compared by identity, so a script already seen is not recorded again while other tasks run;
     * a new script with equal text still counts.
     */
    private var lastScript: String? = null
    /** The last answer the page received: "resolve <id>" or "reject <id>". */
    var last: String? = null
    /**
     * Group 2 is a JSON string literal, escaped quotes included, and group 3 greedily takes the
     * rest up to the final ");". For example, runtime.__resolve("d1", {"a":1}); yields resolve,
     * "d1" with its quotes, and {"a":1}.
     */
    private val answer = Regex("""runtime\.__(resolve|reject)\(("(?:[^"\\]|\\.)*"), (.*)\);""")

    fun post(raw: String?) {
        // raw goes through unchanged, null included, which lets tests post malformed messages.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, raw)
        idle()
    }

    /**
     * The payload is spliced in as raw JSON text, and id and method are inserted unescaped, so
     * they must not contain quotes.
     */
    fun call(id: String, method: String, payload: String = "{}") =
        post("""{"id":"$id","method":"$method","payload":$payload}""")

    /** Runs the main looper task by task (after moving the clock on by [ms]) so no answer is missed. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // idleFor runs every task due in that span and is followed by a single record, so only the
        // last script of that batch is read.
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms)).also { record() }
        while (!looper.isIdle) {
            // Only the latest evaluated script is visible, so recording after each single task
            // keeps a later script from hiding an earlier answer.
            looper.runOneTask()
            record()
        }
    }

    private fun record() {
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return
        if (script === lastScript) return
        lastScript = script
        val match = answer.find(script) ?: return
        val (kind, id, value) = match.destructured
        // The tokener reads the quoted literal and unescapes it into the bare id.
        val key = JSONTokener(id).nextValue() as String
        // Resolve values are read back as JSONObject and reject values as String, by resolved and
        // rejected below.
        answers[key] = kind to JSONTokener(value).nextValue()
        last = "$kind $key"
    }

    /**
     * Removing the entry lets each answer be claimed only once; a missing answer fails the
     * assertion, which shows null, before the !! is reached.
     */
    fun resolved(id: String): JSONObject = answers.remove(id).let {
        assertEquals("answer to $id: $it", "resolve", it?.first)
        it!!.second as JSONObject
    }

    fun rejected(id: String): String = answers.remove(id).let {
        assertEquals("answer to $id: $it", "reject", it?.first)
        it!!.second as String
    }

    /**
     * Only looks, so it leaves the map unchanged.
     */
    fun unanswered(id: String) = assertNull(answers[id])

    fun noAnswers() = answers.isEmpty()

    /** Answers the last runtime-permission prompt the activity raised, as the system delivers it. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The permissions are granted on the application before the result is delivered, so checks
        // made while handling the result see them.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // 0 and -1 are the values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
        val data = Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The "@android:requestPermissions:" who routes the result to the activity's permission
        // callback, just as the framework does.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
        idle()
    }

    /** Answers the next activity started for a result (recognizer, admin prompt, sign-in); returns its intent. */
    fun answerActivity(resultCode: Int, data: Intent? = null): Intent {
        // Consumes the next start-for-result, and answers it with the same intent so the request
        // code matches.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
        return started.intent
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun getDeviceInfoReportsTheDeviceAndTheScreenInDp() {
        val page = BridgePage()
        page.call("d1", "getDeviceInfo")
        val info = page.resolved("d1")
        assertEquals("android", info.getString("platform"))
        assertEquals("android", info.getString("operatingSystem"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", info.getString("name"))
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"))
        assertFalse(info.getBoolean("isVirtual"))
        // xhdpi is density 2, so 400 dp is 800 px, and 800 / 2 is reported back as 400.
        assertEquals(listOf(400.0, 800.0, 2.0), listOf("screenWidth", "screenHeight", "density").map(info::getDouble))

        // Density is floored at 1, so an ldpi screen reports raw pixels; an sdk product is virtual.
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-ldpi")
        ShadowBuild.setProduct("sdk_gphone64_x86_64")
        // A new activity is needed to pick up the changed qualifiers and product.
        val ldpi = BridgePage().apply { call("d2", "getDeviceInfo") }.resolved("d2")
        assertEquals(listOf(300.0, 1.0), listOf("screenWidth", "density").map(ldpi::getDouble))
        assertTrue(ldpi.getBoolean("isVirtual"))
    }

    @Test
    fun unknownMethodsAreRejectedUntrustedPagesAndMalformedMessagesGetNoAnswer() {
        val page = BridgePage()
        page.call("u1", "teleport")
        assertEquals("Unsupported native method: teleport", page.rejected("u1"))

        // None of these reaches a handler. Null, empty, non-JSON, a missing id, and a blank
        // method. Only m1 has an id that an answer could carry.
        listOf(null, "", "not json", """{"method":"getDeviceInfo"}""", """{"id":"m1","method":" "}""").forEach(page::post)
        page.unanswered("m1")

        // After loading either URL, posts made from the WebView get no answer at all.
        for (url in listOf("https://evil.example/", "http://appassets.guard/index.html")) {
            page.webView.loadUrl(url)
            page.call("t1", "getDeviceInfo")
            page.unanswered("t1")
        }
        // u1 was already claimed by rejected, so an empty map means none of the other posts was
        // answered.
        assertTrue(page.noAnswers())
    }
}
