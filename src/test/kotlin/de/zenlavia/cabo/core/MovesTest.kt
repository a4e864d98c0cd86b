package de.zenlavia.cabo.core

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Walks one Moves through a chain of states from the shared state helper and checks the flights
 * found after each step. Own hands lie on page 2, the opponent's on page 0 and the table on page
 * 1.
 */
class MovesTest {
    private val table = Place(Spot.TABLE)
    private val discard = Place(Spot.DISCARD)
    private fun hand(owner: Int, slot: Int) = Place(Spot.HAND, Ref(owner, slot))

    @Test
    fun legsBetweenStates() {
        val moves = Moves({ a, b -> if (a == b) 2 else 0 }, 1, false)
        val mine = List(4) { Card(it, null) }
        moves.onState(state("draw"))
        // A draw flies nothing: the held card turns over where it lies.
        moves.onState(state("decide", drawn = 2))
        assertEquals(emptyList<Leg>(), moves.legs)

        // Kept in slot 3: the drawn card flies into my hand, the old one onto the pile.
        moves.onState(state("draw", turn = 1, mine = mine.take(2) + Card(30, null) + mine[3], top = Card(2, 5)))
        // Card 30 was the held card, so it flies from the table to slot 2 on page 2. The old card
        // 2 is now the pile top and flies face up with value 5 from slot 2 to the pile on page 1.
        assertEquals(listOf(Leg(table, hand(0, 2), null, 2), Leg(hand(0, 2), discard, 5, 1)), moves.legs)
        assertEquals(Ref(0, 2), moves.changed)
        assertEquals(Card(20, 3), moves.pendingDiscard)
        moves.clear()

        // Their drawn card put down.
        moves.onState(state("decide", turn = 1, drawn = 9, top = Card(2, 5)))
        moves.onState(state("draw", top = Card(30, 9)))
        // Card 30 became the top without being in any hand, and nothing is held, so it flies from
        // the table.
        assertEquals(listOf(Leg(table, discard, 9, 1)), moves.legs)
        assertEquals(Card(2, 5), moves.pendingDiscard)
        moves.clear()

        // Taking the pile's top flies nothing, though the pile shows the card below.
        moves.onState(state("mustSwap", drawn = 9, top = Card(21, 4), drawnFrom = "discard"))
        // The top changed while a card is held, so the old top was taken and nothing flies.
        assertEquals(emptyList<Leg>(), moves.legs)

        // A blind swap of my card 1 with their card 2: each flies to the other's place.
        val theirs = List(4) { Card(10 + it, null) }
        moves.onState(state("draw", turn = 1, top = Card(21, 4), mine = listOf(Card(11, null)) + mine.drop(1),
            theirs = listOf(theirs[0], Card(0, null)) + theirs.drop(2)))
        // Seat 0 is scanned first: card 11 flies from (1,1) to (0,0) on page 2, then card 0 from
        // (0,0) to (1,1) on page 0.
        assertEquals(listOf(Leg(hand(1, 1), hand(0, 0), null, 2), Leg(hand(0, 0), hand(1, 1), null, 0)), moves.legs)
        assertEquals(Ref(1, 1), moves.changed)
    }
}
