/*
 * Checks Turn's rules against states from the state helper. Each state is seen from seat 0 with
 * both players online, the opponent already done with setup, and cabo at -1, so Cabo may still be
 * called. Each case changes only the fields the rule under test reads.
 */
package de.zenlavia.cabo.core

import de.zenlavia.cabo.core.ActionId.CABO
import de.zenlavia.cabo.core.ActionId.DISCARD
import de.zenlavia.cabo.core.ActionId.KEEP
import de.zenlavia.cabo.core.ActionId.MEMO
import de.zenlavia.cabo.core.ActionId.POWER
import de.zenlavia.cabo.core.ActionId.SKIP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A state seen by seat 0; my cards have ids 0–3, theirs 10–13. */
fun state(
    phase: String, turn: Int = 0, over: Boolean = false, waiting: Boolean = false, drawn: Int? = null, cabo: Int = -1,
    looked: Int = 0, memorized: Boolean = false, mine: List<Card> = List(4) { Card(it, null) },
    theirs: List<Card> = List(4) { Card(10 + it, null) }, top: Card = Card(20, 3), drawnFrom: String = "deck",
) = GameState(
    "ABCD", 1, 0, turn, phase, over, waiting, listOf(mine, theirs), 40, top, drawn?.let { Card(30, it) }, drawnFrom,
    listOf("A", "B"), listOf(true, true), listOf(0, 0), listOf(0, 0), listOf(false, false), cabo, -1, emptyList(), null,
    listOf(looked, 2), listOf(memorized, true),
)

class TurnTest {
    // Neither flag is armed unless a case says so.
    private fun offers(s: GameState, keep: Boolean = false, power: Boolean = false) = Turn.actions(s, keep, power)

    @Test
    fun whatEachPhaseOffers() {
        // cabo -1 offers CABO; once cabo holds a seat, as in the next case, draw offers nothing.
        assertEquals(listOf(CABO), offers(state("draw")))
        assertEquals(emptyList<ActionId>(), offers(state("draw", cabo = 1)))
        // A drawn 8 has the PEEK power, so POWER joins KEEP and DISCARD.
        assertEquals(listOf(KEEP, DISCARD, POWER), offers(state("decide", drawn = 8)))
        assertEquals("PEEK", Turn.powerName(state("decide", drawn = 8)))
        assertEquals(listOf(KEEP, DISCARD), offers(state("decide", drawn = 3)))
        // Unarmed, spy offers POWER and SKIP; armed, only SKIP is left.
        assertEquals(listOf(POWER, SKIP), offers(state("spy")))
        assertEquals(listOf(SKIP), offers(state("swapB"), power = true))
        assertEquals("SWAP", Turn.powerName(state("swapB")))
        assertEquals(listOf(MEMO), offers(state("looking")))
        // Setup offers MEMO only after two looks and before memorizing.
        assertEquals(emptyList<ActionId>(), offers(state("setup", looked = 1)))
        assertEquals(listOf(MEMO), offers(state("setup", looked = 2)))
        // Refused: not my turn, nobody to play with, the round over.
        assertEquals(emptyList<ActionId>(), offers(state("decide", turn = 1, drawn = 8)))
        assertEquals(emptyList<ActionId>(), offers(state("draw", waiting = true)))
        assertEquals(emptyList<ActionId>(), offers(state("draw", over = true)))
    }

    @Test
    fun whatMayBeTapped() {
        assertTrue(Turn.canDraw(state("draw")))
        assertFalse(Turn.canDraw(state("draw", turn = 1)))
        assertFalse(Turn.canDraw(state("decide", drawn = 2)))
        // A setup pick ignores whose turn it is.
        assertTrue(Turn.canPickMine(state("setup", turn = 1, looked = 1), false, false))
        assertFalse(Turn.canPickMine(state("setup", looked = 2), false, false))
        assertFalse(Turn.canPickMine(state("decide", drawn = 2), false, false))
        assertTrue(Turn.canPickMine(state("decide", drawn = 2), true, false))
        assertTrue(Turn.canPickMine(state("mustSwap", drawn = 2, drawnFrom = "discard"), false, false))
        // Peek needs the power armed before an own slot may be picked.
        assertFalse(Turn.canPickMine(state("peek"), false, false))
        assertTrue(Turn.canPickMine(state("swapA"), false, true))
        // swapA picks from the own hand only; the opponent's cards wait for swapB.
        assertFalse(Turn.canPickOpp(state("swapA"), true))
        assertTrue(Turn.canPickOpp(state("spy"), true))
        assertFalse(Turn.canPickOpp(state("spy", turn = 1), true))
        assertFalse(Turn.canPickMine(state("mustSwap", waiting = true), false, false))
        assertFalse(Turn.canPickOpp(state("swapB", over = true), true))
        // A slot already looked at in setup shows its value and takes no second look.
        val seen = state("setup", looked = 1, mine = listOf(Card(0, 5)) + List(3) { Card(it + 1, null) })
        assertFalse(Turn.freshInSetup(seen, 0))
        assertTrue(Turn.freshInSetup(seen, 1))
        // A looked-at card is turned back by a tap: in setup only once both are seen.
        assertFalse(Turn.closable(seen, mapOf(0 to 5), seen.hands[0][0]))
        assertTrue(Turn.closable(state("setup", looked = 2), mapOf(0 to 5), Card(0, 5)))
        assertTrue(Turn.closable(state("looking"), mapOf(12 to 9), Card(12, 9)))
        // A card whose id is not in revealed cannot be closed, even in looking.
        assertFalse(Turn.closable(state("looking"), emptyMap(), Card(12, null)))
    }
}
