/*
 * Plays short generated tones for game events. follow compares each new state with the last one
 * and plays at most one cue: the first match among a round's end, a Cabo call and my turn opening.
 */
package de.zenlavia.cabo.core

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The game's sound cues, as tones made in code: tone and length in ms. */
enum class Cue(val tone: Int, val ms: Int) {
    LAND(ToneGenerator.TONE_PROP_BEEP, 60),
    TURN(ToneGenerator.TONE_PROP_ACK, 150),
    CABO(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300),
    ROUND(ToneGenerator.TONE_PROP_PROMPT, 400),
}

/** Plays the cues while [enabled], which starts as [on]. */
class Sounds(context: Context, on: Boolean) {
    var enabled by mutableStateOf(on)
        private set
    /**
     * Made on the first cue played while enabled, at volume 70 of 100.
     */
    private val tones by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }
    private var last: GameState? = null

    fun toggle() { enabled = !enabled }

    fun play(cue: Cue) { if (enabled) tones.startTone(cue.tone, cue.ms) }

    /** Plays what a new state calls for: a round's end, a Cabo call, or my turn opening. */
    fun follow(s: GameState) {
        val prev = last
        last = s
        when {
            // The first state seen only becomes the one compared next time.
            prev == null -> Unit
            s.over && !prev.over -> play(Cue.ROUND)
            s.cabo >= 0 && prev.cabo < 0 -> play(Cue.CABO)
            s.myTurn && s.phase == "draw" && !(prev.myTurn && prev.phase == "draw") -> play(Cue.TURN)
        }
    }
}
