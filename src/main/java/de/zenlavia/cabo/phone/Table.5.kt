package de.zenlavia.cabo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.EmptySlot
import de.zenlavia.cabo.core.FlipCard
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Ref

// Draws one player's hand: a name chip above a 2×2 grid of face-up or face-down
// cards, with tappable and highlighted slots.
@Composable
private fun HandField(
    state: GameState, art: Map<String, ImageBitmap>, st: PhoneState,
    revealed: Map<Int, Int>, keepArmed: Boolean, powerArmed: Boolean,
    player: Int, geo: Geometry,
) {
    val mine = player == state.you
    val hand = state.hands.getOrElse(player) { emptyList() }
    // No turn highlight during setup or after the game ends.
    val myTurn = state.turn == player && !state.over && state.phase != "setup"

    Column(
        Modifier
            .fillMaxSize()
            .padding(vertical = 2.dp)
            .background(
                Brush.verticalGradient(
                    listOf(Color(if (mine) 0x2382C6A1 else 0x26A784C9), Color(0x0D000000))
                ),
                RoundedCornerShape(16.dp),
            )
            .border(
                1.dp,
                if (myTurn) Color(0x8C82C6A1) else Color(0x1FFFFFFF),
                RoundedCornerShape(16.dp),
            )
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cards without a value count as 0 in the final score.
        val score = if (state.over) " · ${hand.sumOf { it.value ?: 0 }}" else ""
        val label = if (mine) "Deine Karten" else (state.names.getOrElse(player) { "Gegner" })
        // A player with no online entry is shown as online.
        NameChip("$label$score", state.online.getOrElse(player) { true }, myTurn)

        Spacer(Modifier.height(8.dp))
        // 2×2 grid. The card size is the largest that lets two 2:3 cards sit
        // side by side and two rows fit vertically, but never below 40dp.
        BoxWithConstraints(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            val sep = 26.dp
            // The result serves as a card height. Each row gets half the width left after the gap,
            // converted to height by the 2:3 ratio, or half the height left after the gap between
            // rows. Example: 200×300dp gives (200−26)/2/0.6667 ≈ 130dp against (300−26)/2 = 137dp,
            // so 130dp.
            val cw = minOf(
                (maxWidth - sep) / 2f / 0.6667f,
                (maxHeight - sep) / 2f,
            ).coerceAtLeast(40.dp)
            // When any card can be tapped, the cards that can't are faded.
            val anyTappable = (0..1).any { r -> (0..3).any { c ->
                st.tappable(state, revealed, keepArmed, powerArmed, r, c)
            } }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                for (r in 0..1) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sep),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (col in 0..1) {
                            // Slot index 0–3: row 0 holds slots 0 and 1, row 1 holds slots 2 and
                            // 3. The caption shows 1–4.
                            val s = r * 2 + col
                            // A short or missing hand draws empty slots. These are neither
                            // tappable nor recorded in geo.
                            val card = hand.getOrNull(s)
                            if (card == null) EmptySlot(cw)
                            else {
                                val tappable = st.tappable(state, revealed, keepArmed, powerArmed, player, s)
                                val known = card.id in revealed
                                val mySpied = mine && state.spiedSlot == s
                                val lookedAt = state.lookingAt == Ref(player, s) && !known
                                // A card known during setup does not count as peeked, so it keeps
                                // the gold colour.
                                val peek = mySpied || lookedAt ||
                                    (known && state.phase != "setup")
                                // A value from the state wins over one revealed locally.
                                val value = card.value ?: revealed[card.id]
                                val face = state.over || value != null
                                // Highlighted when known, spied, looked at, armed
                                // or in the spotlight.
                                val call = known || mySpied || lookedAt ||
                                    st.armed == Ref(player, s) || st.spotlight == Ref(player, s)
                                // Marked when tappable or just changed.
                                val changed = tappable || st.changed == Ref(player, s)
                                // Spy colour for peeked slots, gold otherwise.
                                val eye = if (peek) Ink.spy else Ink.gold
                                // Order matters. The player's own spied slot always reads SPY. An
                                // opponent's known card reads SPY even during setup. The player's
                                // own known cards read PEEK only after setup.
                                val eyeLabel = when {
                                    mySpied -> "SPY"
                                    known && !mine -> "SPY"
                                    known && state.phase != "setup" -> "PEEK"
                                    lookedAt -> if (player == state.turn) "PEEK" else "SPY"
                                    else -> null
                                }
                                val fade = if (tappable || known || mySpied ||
                                    !anyTappable) 1f else 0.40f
                                FlipCard(
                                    art, value, face, cw, call,
                                    caption = s + 1,
                                    changed = changed,
                                    eye = eye, eyeLabel = eyeLabel,
                                    modifier = Modifier
                                        .onGloballyPositioned { geo.put(Ref(player, s), it.boundsInRoot()) }
                                        .alpha(fade)
                                        .clickable(enabled = tappable) { st.onCard(state, revealed, player, s) },
                                )
                            }
                        }
                    }
                    // The gap goes only between the two rows, matching the single sep subtracted
                    // from maxHeight.
                    if (r == 0) Spacer(Modifier.height(sep))
                }
            }
        }
    }
}
