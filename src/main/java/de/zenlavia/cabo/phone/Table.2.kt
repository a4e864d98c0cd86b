package de.zenlavia.cabo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.Sounds

/**
 * True when any card in hand i has its id as a key in map; an index with no hand reads as empty,
 * so it gives false.
 */
private fun openIn(state: GameState, map: Map<Int, Int>, i: Int): Boolean =
    state.hands.getOrElse(i) { emptyList() }.any { map.containsKey(it.id) }

/**
 * Whether the table offers its decision in the current phase.
 * `false` during `mustSwap` and, for the power phases, while a power is armed.
 */
private fun tableDecision(s: GameState, keepArmed: Boolean, powerArmed: Boolean): Boolean =
    if (s.over || s.waiting || s.phase == "setup") false else when (s.phase) {
        "decide" -> !keepArmed && !powerArmed
        "draw" -> true
        "mustSwap" -> false
        "spy", "peek", "swapA", "swapB" -> !powerArmed
        else -> false
    }

@Composable
private fun TopBar(state: GameState, phoneState: PhoneState, online: Boolean, sounds: Sounds) {
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("CABO", 15.dp, Ink.goldLight, FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Chip("${state.room} · R${state.round}")
        Spacer(Modifier.width(5.dp))
        // Scores read as own total, then the opponent's, and a missing total shows 0. The chip
        // turns Ink.bad once cabo is zero or more; a negative cabo keeps the normal text colour.
        Chip(
            "${state.totals.getOrElse(state.you) { 0 }} : ${state.totals.getOrElse(state.opponent) { 0 }}",
            if (state.cabo >= 0) Ink.bad else Ink.text,
        )
        // The offline chip is the only visible effect of online here.
        if (!online) {
            Spacer(Modifier.width(5.dp))
            Chip("offline", Ink.bad)
        }
        // Right-aligned utility buttons.
        Spacer(Modifier.weight(1f))
        // The label shows the current sound setting, not the action the tap performs.
        HeaderBtn(if (sounds.enabled) "Ton an" else "Ton aus") { sounds.toggle() }
        HeaderBtn("Verlauf") { phoneState.sheet = Sheet.LOG }
        HeaderBtn("Regeln") { phoneState.sheet = Sheet.RULES }
    }
}

@Composable
private fun TableLine(state: GameState, onClick: () -> Unit) {
    val shape = RoundedCornerShape(11.dp)
    // Pile counts (draw pile, discard top, drawn card); the whole line is one tap target.
    Row(
        Modifier.fillMaxWidth().height(38.dp)
            .clip(shape)
            .background(Color(0x1AFFFFFF))
            .border(1.dp, Ink.panelEdge, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Nachzieh ${state.deckCount}", 12.dp, Ink.dim, FontWeight.Bold)
        // No discard top, or one with a null value, shows a dash instead of a number.
        Label(
            "Ablage ${state.discardTop?.value?.toString() ?: "—"}",
            13.dp,
            Ink.goldLight,
            FontWeight.Bold,
        )
        // Shown only while a card is drawn; a drawn card with a null value gets a word instead of
        // a number.
        state.drawn?.let {
            Label("gezogen ${it.value?.toString() ?: "verdeckt"}", 12.dp, Ink.gold, FontWeight.Bold)
        }
    }
}
