package de.zenlavia.cabo.phone

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Turn

// The bottom action bar of the table screen and the helpers that give each
// action its caption, button style and effect. The bar shows the armed-slot
// swap buttons or the allowed memo and skip actions.
@Composable
private fun BottomBar(state: GameState, st: PhoneState, keepArmed: Boolean, powerArmed: Boolean) {
    val armed = st.armed
    // Only MEMO and SKIP ever reach this bar, although fire and caption handle every ActionId;
    // once the game is over the list is empty.
    val actions = if (state.over) emptyList()
    else Turn.actions(state, keepArmed, powerArmed)
        .filter { it == ActionId.MEMO || it == ActionId.SKIP }
    // With nothing to show the bar animates to 0 dp over 220 ms instead of leaving an empty 66 dp
    // strip.
    val barH by animateDpAsState(
        if (armed != null || actions.isNotEmpty()) 66.dp else 0.dp,
        tween(220), label = "leiste"
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(barH)
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // An armed slot overrides the action list and is shown even when the game is over.
        if (armed != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Abbrechen als stiller Text, nicht als zweite Vollflaeche.
                Btn("Abbrechen", BtnKind.QUIET, Modifier.weight(1f),
                    onClick = { st.armed = null })
                // Weights 1 and 1.6 give the swap button about 62% of the row; the zero-based slot
                // is shown one-based, so slot 0 reads "Platz 1".
                Btn("Platz ${armed.slot + 1} tauschen", BtnKind.PRIMARY, Modifier.weight(1.6f),
                    onClick = { st.commit() })
            }
        } else if (!state.over && actions.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                for (a in actions) {
                    Btn(caption(state, a, keepArmed, powerArmed), kindOf(a),
                        Modifier.weight(1f), onClick = { fire(state, st, a) })
                }
            }
        }
    }
}

private fun kindOf(a: ActionId): BtnKind = when (a) {
    ActionId.CABO -> BtnKind.PRIMARY
    ActionId.SKIP -> BtnKind.QUIET
    ActionId.DISCARD -> BtnKind.DANGER
    else -> BtnKind.PRIMARY
}

private fun fire(s: GameState, st: PhoneState, a: ActionId) {
    when (a) {
        ActionId.KEEP -> st.keep()
        ActionId.DISCARD -> st.discard()
        ActionId.POWER -> st.power(s)
        ActionId.SKIP -> st.skip()
        // CABO only raises a confirmation flag here and does not end the round directly.
        ActionId.CABO -> st.confirmCabo = true
        ActionId.MEMO -> st.memo()
    }
}

/** Beschriftungen in menschlicher Sprache. */
private fun caption(s: GameState, a: ActionId, keepArmed: Boolean, powerArmed: Boolean): String = when (a) {
    ActionId.KEEP -> if (keepArmed) "Platz wählen" else "Behalten"
    ActionId.DISCARD -> "Ablegen"
    // Die Fähigkeit beim Namen nennen.
    ActionId.POWER -> {
        val name = Turn.powerName(s)
        if (powerArmed) "$name · wählen" else name
    }
    ActionId.SKIP -> "Überspringen"
    ActionId.MEMO -> "Karten umdrehen"
    ActionId.CABO -> "CABO"
}
