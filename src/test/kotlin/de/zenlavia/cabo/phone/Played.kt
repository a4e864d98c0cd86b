package de.zenlavia.cabo.phone

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import org.junit.After
import org.junit.Rule
import stubs.StandIn

/** MainActivity as the app starts it, pointed at a stand-in server whose deck [seed] fixes. */
abstract class Played(seed: Long = 1, newest: Long = 1) {
    val server = StandIn(seed = seed, newest = newest).also { System.setProperty("cabo.server", it.url) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.stop()

    fun nodes(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes()
    /**
     * Matches text as a substring, so a fragment of a longer label counts.
     */
    fun shown(text: String) = nodes(hasText(text, substring = true)).isNotEmpty()
    fun see(text: String) = rule.waitUntil(10_000) { shown(text) }
    fun gone(text: String) = rule.waitUntil(10_000) { !shown(text) }

    /** Taps the first thing on screen that takes a tap now and matches [m]. */
    fun tap(m: SemanticsMatcher, topmost: Boolean = false) {
        // Only nodes that are clickable, enabled and laid out with non-empty bounds count, so
        // hidden or disabled copies of a label are never tapped.
        val live = m and hasClickAction() and isEnabled() and SemanticsMatcher("on screen") { !it.boundsInRoot.isEmpty }
        rule.waitUntil(10_000) { nodes(live).isNotEmpty() }
        // Invokes the click action directly; topmost takes the last match in tree order, otherwise
        // the first.
        rule.onAllNodes(live).run { if (topmost) onLast() else onFirst() }.performSemanticsAction(SemanticsActions.OnClick)
        // Lets the tap's effects settle before the next step looks at the screen.
        rule.waitForIdle()
    }
    fun tap(text: String, topmost: Boolean = false) = tap(hasText(text), topmost)
    /** A hand card by its caption 1–4. */
    fun card(slot: Int) = tap(hasText("$slot"))
    fun deck() = tap(hasContentDescription("back"))

    /** A game against the computer, through setup to my first draw. */
    fun solo() {
        tap("Gegen den Rechner")
        see("Tippe zwei deiner Karten an (0/2)")
        card(1)
        see("(1/2)")
        card(2)
        tap("Karten umdrehen")
        see("Woher ziehst du?")
    }

    /** The log as the sheet shows it. */
    fun log(text: String) {
        tap("Verlauf")
        see(text)
        tap("Schließen")
    }
}
