package de.zenlavia.cabo.phone

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeepTest : Played(seed = 10) {
    @Test
    fun drawFromDeckAndKeep() {
        solo()
        deck()
        see("gezogen 2")
        tap("Behalten")
        see("Welcher Platz wird ersetzt?")
        card(3)
        log("Spieler 1 tauscht Karte 3 und legt die 10 ab.")
    }
}
