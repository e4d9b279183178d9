/*
 * Groups speech recognition settings as an immutable data class, each with a default.
 */
package com.garberex.plateauguardian

internal data class SpeechRecognitionConfig(
    val language: String = "zh-CN",
    val prompt: String = "请开始说话",
    val silenceLengthMs: Long = 3500L
)
