/*
 * Read-aloud through Android's TextToSpeech, created from the application context at each start; it speaks
 * only while the speech setting is on.
 */
package com.ixtetor.app

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

object KrTts {
    private var tts: TextToSpeech? = null

    fun init(ctx: Context) {
        tts?.shutdown()
        tts = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) tts?.language = Locale.CHINESE
        }
    }

    fun speak(text: String) {
        if (!KrApi.speechOn) return
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kr")
    }
}
