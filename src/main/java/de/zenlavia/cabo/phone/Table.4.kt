package de.zenlavia.cabo.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.CardFace
import de.zenlavia.cabo.core.EmptySlot
import de.zenlavia.cabo.core.FlipInPlace
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.Spot
import de.zenlavia.cabo.core.Turn

/**
 * Mitte: zwei Fächer nebeneinander — links der Nachzieh-Stapel, rechts die
 * offene Ablage.
 */
@Composable
private fun Piles(
    game: GameState,
    images: Map<String, ImageBitmap>,
    phone: PhoneState,
    width: Float,
    mark: Geometry
) {
    // mine decides whether either pile reacts to clicks.
    val mine = Turn.canDraw(game)
    val held = game.drawn
    val fromDeck = held != null && game.drawnFrom != "discard"
    // Exactly one of fromDeck and fromDiscard is true while a card is held. Any drawnFrom other
    // than "discard", null included, counts as the deck.
    val fromDiscard = held != null && game.drawnFrom == "discard"
    Row(
        horizontalArrangement = Arrangement.spacedBy(30.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            if (fromDeck) {
                // held is non-null here because fromDeck requires it. The bounds are reported as
                // the table spot so the held card can be found there.
                FlipInPlace(
                    images, held!!.value, width,
                    Modifier.onGloballyPositioned { mark.markTable(it.boundsInRoot()) }
                )
            } else if (game.deckCount > 0) {
                CardFace(
                    images, null, false, width,
                    movable = mine,
                    modifier = Modifier.clickable(enabled = mine) { phone.draw("deck") }
                )
            } else EmptySlot(width)
            Spacer(Modifier.height(5.dp))
            Label(
                if (fromDeck) "gezogen" else "Nachziehen · ${game.deckCount}",
                11.dp, if (fromDeck) Ink.gold else Ink.dim, weight = FontWeight.Bold
            )
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Ist eine Karte zur Ablage unterwegs, zeigt die Ablage statt der
            // obersten Karte die ausstehende.
            val atDiscard = phone.legs.any { it.to.spot == Spot.DISCARD }
            // A card drawn from the discard pile stays shown here, and while a card is heading to
            // the discard pile its pending card replaces the current top.
            val top = if (fromDiscard) held else (if (atDiscard) phone.pendingDiscard else game.discardTop)
            if (top != null) {
                // The held card stays movable even when it is not this player's turn to draw, but
                // a click only draws while mine is true.
                CardFace(
                    images, top.value, true, width,
                    movable = mine || fromDiscard,
                    modifier = Modifier
                        .onGloballyPositioned { c ->
                            if (fromDiscard) mark.markTable(c.boundsInRoot())
                            else mark.markDiscard(c.boundsInRoot())
                        }
                        .clickable(enabled = mine) { phone.draw("discard") }
                )
            } else EmptySlot(width)
            Spacer(Modifier.height(5.dp))
            Label(
                if (fromDiscard) "gezogen" else "Ablage",
                11.dp, if (fromDiscard) Ink.gold else Ink.dim, weight = FontWeight.Bold
            )
        }
    }
}
