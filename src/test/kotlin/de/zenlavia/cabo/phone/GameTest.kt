package de.zenlavia.cabo.phone

import android.content.Context
import android.media.ToneGenerator
import android.os.Vibrator
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import de.zenlavia.cabo.core.GameClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/** Lobby, joining and the table's frame. */
@RunWith(RobolectricTestRunner::class)
class LobbyTest : Played() {
    @Test
    fun startShowsLobbyAndRules() {
        listOf("C A B O", "Schnelles Spiel", "Gegen den Rechner", "CODE", "Spielregeln").forEach { see(it) }
        // The stand-in offers no newer version: no update button.
        assertTrue(!shown("Update installieren") && !shown("Installation erlauben"))
        tap("Spielregeln")
        see("Cabo — kurz erklärt")
        // Back must close the rules page; gone fails after ten seconds if its title is still
        // shown.
        Espresso.pressBack()
        gone("Cabo — kurz erklärt")
    }

    @Test
    fun quickGameWaitsThenInvitesTheComputer() {
        tap("Schnelles Spiel")
        see("Noch niemand da.")
        tap(hasText("Nachzieh", substring = true))
        see("Warte auf die zweite Person")
        tap("Rechner einladen")
        see("Tippe zwei deiner Karten an (0/2)")
    }

    @Test
    fun roomByCodeAndBadCode() {
        // A second client joins first as Ada, so a real room code exists to type into the field
        // below.
        val other = GameClient(ApplicationProvider.getApplicationContext<Context>(), server.url)
        val scope = CoroutineScope(Job())
        // runBlocking returns only after the join has answered, so the state is read afterwards;
        // the !! throws and fails the test if it is still null.
        runBlocking { other.join(scope, "", "Ada", "") }
        val code = other.state.value!!.room
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("zz1zzz")
        see("ZZZZ")
        tap("Beitreten")
        see("Raum ZZZZ gibt es nicht.")
        field.performTextClearance()
        // Joining Ada's room takes its second seat, so setup begins with Ada shown at the table.
        field.performTextInput(code)
        tap("Beitreten")
        see("Ada")
        see("Tippe zwei deiner Karten an (0/2)")
        // After the activity is recreated, the lobby is expected back with the code still in the
        // field.
        rule.activityRule.scenario.recreate()
        see("Beitreten")
        rule.onNode(hasSetTextAction() and hasText(code)).assertExists()
        scope.cancel()
    }

    @Test
    fun logShowsNewestFirst() {
        tap("Gegen den Rechner")
        tap("Verlauf")
        see("Runde 1 beginnt.")
        // Gives the y position in root coordinates of the last node with that text; a smaller y
        // means higher on screen.
        val top = { text: String -> rule.onAllNodesWithText(text).onLast().fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Rechner setzt sich an den Tisch.") < top("Runde 1 beginnt."))
        tap("Schließen")
        gone("Runde 1 beginnt.")
    }

    @Test
    fun soundTurnsOnAndPlaysCues() {
        solo()
        // Robolectric records tones in ShadowToneGenerator; while the toggle still reads "Ton
        // aus", none may have played through setup.
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        tap("Ton aus")
        see("Ton an")
        deck()
        tap("Ablegen")
        see("Rechner legt die")
        see("Woher ziehst du?")
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_ACK })
        tap("Ton an")
        see("Ton aus")
    }

    @Test
    fun offlineChipWhenTheServerGoes() {
        tap("Gegen den Rechner")
        // Waits for setup first, so the chip's absence is checked while the server still answers.
        see("Tippe zwei")
        assertTrue(!shown("offline"))
        server.stop()
        see("offline")
    }
}

/** The first draw is a 2, the discard pile shows an 11. */
@RunWith(RobolectricTestRunner::class)
class DrawTest : Played(seed = 10) {
    @Test
    fun soloGameThroughSetupVibratesOnTaps() {
        tap("Gegen den Rechner")
        see("Rechner")
        // My turn opens with a two-pulse knock; a tap ticks, a reveal ticks firmer.
        val vibrator = shadowOf(rule.activity.getSystemService(Vibrator::class.java))
        rule.waitUntil { vibrator.milliseconds == 165L }
        card(1)
        assertTrue(vibrator.milliseconds in setOf(12L, 22L))
        // My card 1 is a 5, shown while I look; a slot seen once takes no second look.
        see("(1/2)")
        rule.waitUntil { nodes(hasContentDescription("5")).isNotEmpty() }
        assertTrue(nodes(hasText("1") and hasClickAction() and isEnabled()).isEmpty())
        card(2)
        see("Einprägen — dann wieder umdrehen.")
        tap("Karten umdrehen")
        see("Woher ziehst du?")
        // Turning back clears what was revealed, so the 5 no longer carries its value as a
        // description.
        assertTrue(nodes(hasContentDescription("5")).isEmpty())
    }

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

    @Test
    fun drawFromDeckAndDiscard() {
        solo()
        deck()
        tap("Ablegen")
        log("Spieler 1 legt die 2 ab.")
    }

    @Test
    fun drawFromDiscardMustSwap() {
        solo()
        tap(hasContentDescription("11"))
        see("Diese Karte musst du behalten.")
        assertTrue(!shown("Ablegen"))
        card(1)
        // My card 1 is the 5 seen in setup, so the 5 goes down.
        log("Spieler 1 tauscht Karte 1 und legt die 5 ab.")
    }

    @Test
    fun caboThenResultThenNextRound() {
        solo()
        tap("CABO")
        see("Cabo rufen?")
        // topmost takes the last match, which is the confirmation's button rather than the table's
        // CABO.
        tap("CABO", topmost = true)
        see("Runde geht an den Gegner.")
        see("Cabo von Spieler 1")
        tap("Nächste Runde")
        see("R2")
        see("Tippe zwei deiner Karten an (0/2)")
    }
}

/** The first draw is an 8: PEEK. */
@RunWith(RobolectricTestRunner::class)
class PeekTest : Played(seed = 5) {
    @Test
    fun peekShowsOwnCardUntilTurnedBack() {
        solo()
        deck()
        tap("PEEK")
        see("Welche eigene Karte?")
        card(3)
        rule.waitUntil { nodes(hasContentDescription("11")).isNotEmpty() }
        // Turning back in the looking phase ends my turn, so the computer plays and its discard
        // shows in the log.
        tap("Karten umdrehen")
        log("Rechner legt die")
        assertTrue(nodes(hasContentDescription("11")).isEmpty())
    }
}

/** The first draw is a 10: SPY. */
@RunWith(RobolectricTestRunner::class)
class SpyTest : Played(seed = 1) {
    @Test
    fun spyShowsTheirCardUntilTappedAgain() {
        solo()
        deck()
        tap("SPY")
        see("Welche gegnerische Karte?")
        card(4)
        rule.waitUntil { nodes(hasContentDescription("12")).isNotEmpty() }
        // A second tap on the same card ends the look and, with it, my turn.
        card(4)
        log("Rechner legt die")
        assertTrue(nodes(hasContentDescription("12")).isEmpty())
    }
}

/** The first draw is an 11: SWAP. */
@RunWith(RobolectricTestRunner::class)
class SwapTest : Played(seed = 20) {
    @Test
    fun blindSwapIsConfirmed() {
        solo()
        deck()
        tap("SWAP")
        see("Zuerst deine eigene Karte.")
        // Tapping a card first asks for confirmation; the test below shows the choice is sent only
        // on confirming.
        card(1)
        see("Bestätigen — der Tausch ist blind.")
        tap("Platz 1 tauschen")
        see("Jetzt die gegnerische Karte.")
        card(2)
        tap("Platz 2 tauschen")
        // Karte 1 and Karte 2 are slot + 1 for my slot 0 and the opponent's slot 1.
        log("Spieler 1 tauscht Karte 1 blind gegen Karte 2.")
    }

    @Test
    fun skipPassesThePower() {
        solo()
        deck()
        tap("SWAP")
        tap("Überspringen")
        log("Spieler 1 verzichtet auf die Fähigkeit.")
    }

    @Test
    fun backClosesConfirmationThenArmedCard() {
        solo()
        tap("CABO")
        see("Cabo rufen?")
        // Back dismisses the dialog without calling Cabo, so the turn still allows a draw.
        Espresso.pressBack()
        gone("Cabo rufen?")
        deck()
        tap("SWAP")
        card(1)
        see("Platz 1 tauschen")
        // With a card armed, Back drops only the confirmation; the own-card prompt stays, so the
        // first swap step was never sent.
        Espresso.pressBack()
        gone("Platz 1 tauschen")
        see("Zuerst deine eigene Karte.")
    }
}
