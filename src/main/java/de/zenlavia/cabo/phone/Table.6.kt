package de.zenlavia.cabo.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label

/** Der Coach sagt in einem Satz, was als Naechstes passiert. */
@Composable
private fun Coach(s: GameState, keepArmed: Boolean, powerArmed: Boolean, ph: PhoneState) {
	val msg = hint(s, keepArmed, powerArmed, ph)
	val color = if (s.myTurn && !s.over) Ink.goldLight else Ink.dim
	Column(
		// Feste Hoehe.
		Modifier.fillMaxWidth().height(42.dp),
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.Start,
	) {
		Label(
			msg, 14.dp, color, FontWeight.Bold, TextAlign.Center,
			Modifier.fillMaxWidth(), maxLines = 1,
		)
		// Die letzte Aktion, die NICHT von mir stammt.
		val mine = s.names.getOrElse(s.you) { "" }
		// An empty own name counts every log entry; otherwise entries starting with my name are
		// skipped, so only the other side's last action shows.
		val event = s.log.lastOrNull { mine.isEmpty() || !it.startsWith(mine) }
		if (event != null) {
			Spacer(Modifier.height(2.dp))
			Label(
				event, 11.dp, Ink.dim, null, TextAlign.Center,
				Modifier.fillMaxWidth(), maxLines = 1,
			)
		}
	}
}

/**
 * The checks run in priority order: waiting beats game over, and a pending blind-swap confirmation
 * beats every phase hint.
 */
private fun hint(s: GameState, keepArmed: Boolean, powerArmed: Boolean, ph: PhoneState): String {
	if (s.waiting) return "Noch niemand da."
	if (s.over) return ""
	if (ph.armed != null) return "Bestätigen — der Tausch ist blind."
	if (s.phase == "setup") {
		// A player with no entry yet counts as having looked at zero cards.
		val me = s.looked.getOrElse(s.you) { 0 }
		return if (me < 2) "Tippe zwei deiner Karten an ($me/2)"
		else if (s.memorized.getOrElse(s.you) { false }) "Warte auf die andere Person…"
		else "Einprägen — dann wieder umdrehen."
	}
	// Der Gegner sieht sich gerade eine meiner Karten an.
	val slot = s.spiedSlot
	// This warning comes before the turn check, so it shows whenever the opponent is looking at
	// one of my cards.
	if (slot != null) {
		val spy = s.names.getOrElse(s.opponent) { "Gegner" }
		// The slot is zero-based, so slot 0 shows as "Karte 1".
		return "$spy sieht sich deine Karte ${slot + 1} an!"
	}
	if (!s.myTurn) {
		val them = s.names.getOrElse(s.opponent) { "Gegner" }
		return when (s.phase) {
			"peek" -> "$them nutzt PEEK — sieht sich eine eigene Karte an."
			"spy" -> "$them nutzt SPY — sieht sich eine deiner Karten an!"
			"swapA", "swapB" -> "$them nutzt SWAP — tauscht blind."
			"draw" -> "$them zieht…"
			"decide" -> "$them überlegt…"
			"looking" -> "$them merkt sich eine Karte…"
			"mustSwap" -> "$them überlegt…"
			else -> "$them ist am Zug…"
		}
	}
	// On my own turn, most phases give an empty hint until a choice is armed.
	return when (s.phase) {
		"decide" -> if (keepArmed) "Welcher Platz wird ersetzt?" else ""
		"peek" -> if (powerArmed) "Welche eigene Karte?" else ""
		"spy" -> if (powerArmed) "Welche gegnerische Karte?" else ""
		"swapA" -> if (powerArmed) "Zuerst deine eigene Karte." else ""
		"swapB" -> if (powerArmed) "Jetzt die gegnerische Karte." else ""
		"mustSwap" -> "Von der Ablage — welcher Platz wird ersetzt?"
		"looking" -> "Einprägen — umdrehen beendet den Zug."
		else -> ""
	}
}

private enum class Drag { DRAW, OPEN }
