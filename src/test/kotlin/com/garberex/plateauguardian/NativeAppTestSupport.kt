package com.garberex.plateauguardian

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garberex.plateauguardian.ui.screens.GuardSessionStore
import guardserver.GuardServer
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A test marked @SignedIn starts the app with a valid token (phone login done before launch). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SignedIn(val phone: String = NativeAppTest.PHONE)

/**
 * Shared setup for Compose UI tests of NativeGuardActivity (run with RobolectricTestRunner):
 * before the activity starts, installs the keystore stand-in, starts the stubs/guard-server
 * stand-in (dev code 8888) and points `plateauguardian.apiBase` at it; signs in first for @SignedIn.
 * Use: `class XTest : NativeAppTest() { @Test fun x() { skipSplash(); rule.onNodeWithText("…") } }`.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class NativeAppTest {
    lateinit var server: GuardServer

    // The app's coroutines run on the main thread, as on a device (the default test context resumes
    // them on the thread that finished a request); their delays then follow the main looper's clock.
    @OptIn(ExperimentalTestApi::class)
    val rule = createAndroidComposeRule<NativeGuardActivity>(Dispatchers.Main)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                FakeAndroidKeyStore.install()
                server = GuardServer(0, "8888", Paths.get("stubs/guard-server/readings.csv")).start()
                System.setProperty("plateauguardian.apiBase", server.baseUrl())
                try {
                    description.getAnnotation(SignedIn::class.java)?.let { signIn(it.phone) }
                    base.evaluate()
                } finally {
                    flushMainLooper()
                    server.stop()
                    System.clearProperty("plateauguardian.apiBase")
                }
            }
        }
    }).around(rule)

    /** A store on the application context, as the app builds it (same encrypted preferences). */
    fun store() = GuardSessionStore(ApplicationProvider.getApplicationContext())

    fun signIn(phone: String = PHONE) = runBlocking { store().run { sendOtp(phone); loginWithOtp(phone, "8888") } }

    /** Stops the stand-in server mid-test: later requests fail to connect. */
    fun stopServer() = server.stop()

    /** Leaves the splash by its start button (Login, or Dashboard when signed in). */
    fun skipSplash() = click("立即开始")

    /** Clicks [text], scrolled into view first where a scrolling page holds it. */
    fun click(text: String) = scrollTo(text).performClick()

    /** Replaces the text of the text field labelled [label]. */
    fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Waits for [text], scrolls the page (a scrolling column or lazy list, if any) to it and returns its node. */
    fun scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { rule.onAllNodes(hasScrollAction())[i].performScrollToNode(hasText(text, substring)) }.isSuccess
            } || rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return waitFor(text, substring)
    }

    fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Waits (up to 5 s, the server answers on other threads) until [text] shows, and returns its node. */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text, substring))[0]
    }

    companion object {
        const val PHONE = "13800138000"

        /**
         * Runs what is posted to the main looper before the host clears it between tests: Compose posts its snapshot
         * notifications there once and waits for them to run, so a lost post would stall every later test's UI.
         */
        fun flushMainLooper() = ShadowLooper.idleMainLooper()
    }
}
