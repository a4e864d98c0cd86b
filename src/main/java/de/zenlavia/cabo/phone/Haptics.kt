package de.zenlavia.cabo.phone

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Small tactile grammar: a quiet tick on every card tap, a slightly firmer one on reveal, and a
 * two-pulse knock when a human's turn opens.
 */
class Haptics(context: Context) {

    /**
     * getSystemService may return null; every vibration call then returns early and does nothing.
     */
    private val vib: Vibrator? = context.getSystemService(Vibrator::class.java)

    fun tick() = oneShot(12, 70)
    fun reveal() = oneShot(22, 110)

    fun yourTurn() {
        val v = vib ?: return
        if (!v.hasVibrator()) return
        // Alternating off/on pairs: wait 0, buzz 30 ms at 160, pause 90 ms, buzz 45 ms at 210;
        // repeat -1 plays it once.
        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 30, 90, 45), intArrayOf(0, 160, 0, 210), -1))
    }

    private fun oneShot(ms: Long, amplitude: Int) {
        val v = vib ?: return
        if (!v.hasVibrator()) return
        v.vibrate(VibrationEffect.createOneShot(ms, amplitude))
    }
}
