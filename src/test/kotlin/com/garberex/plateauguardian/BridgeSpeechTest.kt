/*
 * Checks recognizeSpeech in three stages. The call is rejected when no RecognitionService is
 * installed. When the microphone permission is not held, the call asks for it. It then launches a
 * recognizer intent whose result the test supplies. The payload's lang and maxDurationMs shape the
 * intent extras, with blank or non-numeric values replaced by defaults, and the first result,
 * trimmed, becomes the resolved text.
 */
package com.garberex.plateauguardian

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeSpeechTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers a service that answers RecognitionService.SERVICE_INTERFACE, so the bridge finds a
     * recognizer.
     */
    private fun installRecognizer() {
        val service = ComponentName("com.example.voice", "com.example.voice.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun results(vararg texts: String) =
        Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*texts))

    @Test
    fun microphonePromptThenTheRecognizedTextWithTheDefaultConfig() {
        val page = BridgePage()
        page.call("r0", "recognizeSpeech")
        assertEquals("当前设备未安装可用的语音识别服务。", page.rejected("r0"))

        installRecognizer()
        page.call("r1", "recognizeSpeech")
        page.call("r2", "recognizeSpeech")
        assertEquals("当前已有语音输入正在进行，请稍后再试。", page.rejected("r2"))
        page.answerPermissions(granted = false)
        assertEquals("麦克风权限未开启，无法语音输入。", page.rejected("r1"))

        page.call("r3", "recognizeSpeech", """{"lang":" ","maxDurationMs":"x"}""")
        page.answerPermissions(granted = true)
        // Only the first of the results is used, with the spaces around it trimmed.
        val intent = page.answerActivity(Activity.RESULT_OK, results("  去布达拉宫 ", "去布达拉"))
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.action)
        assertEquals("zh-CN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals("请开始说话", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        // A blank lang falls back to zh-CN, and a non-numeric maxDurationMs falls back to 3500 ms
        // of complete-silence length.
        assertEquals(3500L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
        assertEquals("去布达拉宫", page.resolved("r3").getString("text"))
    }

    @Test
    fun maxDurationIsClampedAndCancelOrNoSpeechIsRejected() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installRecognizer()
        val page = BridgePage()
        val silence = RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS

        page.call("s1", "recognizeSpeech", """{"lang":"en-US","maxDurationMs":1000}""")
        val short = page.answerActivity(Activity.RESULT_CANCELED)
        // A maxDurationMs of 1000 is raised to 2500 for the possibly-complete silence length, and
        // the 20000 below is lowered to 8000, which keeps the value between 2500 and 8000.
        assertEquals(listOf("en-US", 2500L), listOf(short.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE), short.getLongExtra(silence, 0)))
        assertEquals("已取消语音输入。", page.rejected("s1"))

        page.call("s2", "recognizeSpeech", """{"maxDurationMs":20000}""")
        assertEquals(8000L, page.answerActivity(Activity.RESULT_OK, results()).getLongExtra(silence, 0))
        // RESULT_OK with an empty result list is still rejected, with its own message.
        assertEquals("未识别到清晰语音，请重试。", page.rejected("s2"))
    }
}
