/*
 * Compose screens for the phone client: a lobby for quick, solo or room-code play, bottom sheets
 * for the rules and the move log, a panel shown at the end of a round or match, and an overlay
 * that confirms a Cabo call. These screens only read PhoneState, Updater and GameState values.
 * Taps go back out through PhoneState methods and fields, Updater.act, or callbacks supplied by
 * the caller. The lobby collects two Updater flows as Compose state, so it redraws whenever either
 * one changes.
 */
package de.zenlavia.cabo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.Updater

/** Menu, rules, log, result. */

private val RULES = listOf(
    "Ziel: die niedrigste Summe. Jede Person hat vier verdeckte Karten und darf sich zu Rundenbeginn zwei davon ansehen.",
    "Im Zug: vom Nachziehstapel ziehen (tauschen oder abwerfen und die Fähigkeit nutzen), von der Ablage ziehen (Tausch ist Pflicht) oder Cabo rufen.",
    "7 und 8 — PEEK: eine eigene Karte ansehen.",
    "9 und 10 — SPY: eine gegnerische Karte ansehen.",
    "11 und 12 — SWAP: eine eigene Karte blind gegen eine fremde tauschen.",
    "Die Fähigkeit zu nutzen ist freiwillig. Gerade der Blindtausch verschlechtert einen leicht.",
    "Nach dem Cabo-Ruf hat die andere Person genau einen Zug.",
    "Punkte: Cabo richtig → die andere Person kassiert ihre Handsumme. Cabo daneben → Rufer:in kassiert die eigene Summe plus zehn Strafpunkte.",
    "Wer 100 Punkte erreicht, verliert das Match.",
)

@Composable
internal fun LobbyScreen(st: PhoneState, updater: Updater) {
    // Together, stage and allowed decide whether an updater button appears, what it says and
    // whether it can be tapped.
    val stage by updater.stage.collectAsState()
    val allowed by updater.allowed.collectAsState()

    Column(
        Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Label("C A B O", 44.dp, Ink.goldLight, FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Label("Merke dir, was im Verborgenen liegt.", 14.dp, Ink.dim, align = TextAlign.Center)
        Spacer(Modifier.height(38.dp))

        // While st.joining is true, both join buttons are disabled and this caption changes, so
        // repeated taps cannot start a second join. Quick play passes an empty code to the same
        // join call that room codes use.
        Btn(if (st.joining) "Verbinde…" else "Schnelles Spiel", BtnKind.PRIMARY, Modifier.fillMaxWidth(),
            !st.joining) { st.join("") }
        Spacer(Modifier.height(10.dp))
        Btn("Gegen den Rechner", BtnKind.QUIET, Modifier.fillMaxWidth(), !st.joining) { st.joinSolo() }

        Spacer(Modifier.height(24.dp))
        Label("— oder gemeinsam im Raum —", 12.dp, Ink.dim)
        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            CodeField(st.code) { st.code = it }
            Spacer(Modifier.width(10.dp))
            // Enabled only at exactly four characters. CodeField never lets the text grow past
            // four, so a length of 4 means the code is complete.
            Btn("Beitreten", BtnKind.QUIET, Modifier.width(120.dp),
                enabled = st.code.length == 4 && !st.joining) { st.join(st.code) }
        }

        Spacer(Modifier.height(22.dp))
        HeaderBtn("Spielregeln") { st.sheet = Sheet.RULES }

        // When caption returns null, neither the spacer nor the button is emitted. busy(stage)
        // greys the button out while the stage it reports is running.
        updater.caption(stage, allowed)?.let { txt ->
            Spacer(Modifier.height(26.dp))
            Btn(txt, BtnKind.QUIET, Modifier.fillMaxWidth(), enabled = !updater.busy(stage)) { updater.act() }
        }

        // A join error appears below everything else, full width and centred, only while joinError
        // is non-null.
        st.joinError?.let {
            Spacer(Modifier.height(18.dp))
            Label(it, 13.dp, Ink.bad, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Four uppercase characters from the room-code alphabet. */
@Composable
private fun CodeField(value: String, onChange: (String) -> Unit) {
    val textStyle = TextStyle(
        color = Ink.goldLight, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 8.sp, textAlign = TextAlign.Center,
    )
    // The field shows value, not raw. Any character the filter rejects therefore never appears on
    // screen.
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            val clean = raw.uppercase().filter { it in "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" }.take(4)
            onChange(clean)
        },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
        singleLine = true,
        cursorBrush = SolidColor(Ink.gold),
        decorationBox = { inner ->
            Box(
                Modifier.width(150.dp).height(58.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xB8080E17))
                    .border(1.dp, Ink.panelEdge, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder is drawn first and only while the field is empty, so the typed
                // text and cursor sit on top of it in the Box.
                if (value.isEmpty()) Label("CODE", 20.dp, Color(0x66A9ADA6), FontWeight.Bold)
                inner()
            }
        },
    )
}

/**
 * Shows the fixed RULES text in a bottom sheet, with a close button that calls the same onClose
 * the sheet itself receives.
 */
@Composable
fun RulesSheet(onClose: () -> Unit) {
    BottomSheet("Cabo — kurz erklärt", onClose) {
        SheetLines(RULES)
        Spacer(Modifier.height(12.dp))
        Btn("Schließen", BtnKind.QUIET, Modifier.fillMaxWidth()) { onClose() }
    }
}

@Composable
fun LogSheet(lines: List<String>, onClose: () -> Unit) {
    BottomSheet("Verlauf", onClose) {
        // The lines are reversed, so the last entry in the list is shown at the top. An empty list
        // shows a single placeholder line instead.
        SheetLines(if (lines.isEmpty()) listOf("Noch nichts passiert.") else lines.reversed())
        Spacer(Modifier.height(12.dp))
        Btn("Schließen", BtnKind.QUIET, Modifier.fillMaxWidth()) { onClose() }
    }
}

@Composable
fun ResultSheet(s: GameState, onReady: () -> Unit) {
    // you and opponent are indices into the per-player lists of GameState: hands, names, roundPts,
    // totals and ready.
    val me = s.you
    val opp = s.opponent
    val myScore = handSum(s, me); val oppScore = handSum(s, opp)
    val matchOver = s.phase == "matchEnd"
    // The match-end branches come first. At match end the headline depends only on winner, where a
    // negative value means a draw, and the round sums are ignored. Otherwise the raw hand sums
    // decide, for example 12 against 15 gives "Runde für dich!".
    val headline = when {
        matchOver && s.winner == me -> "Du gewinnst das Spiel!"
        matchOver && s.winner < 0 -> "Unentschieden!"
        matchOver -> "Du hast verloren."
        myScore < oppScore -> "Runde für dich!"
        myScore > oppScore -> "Runde geht an den Gegner."
        else -> "Runde unentschieden."
    }

    // No scrim: a plain column, anchored to the bottom edge, over the board.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().padding(10.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.verticalGradient(listOf(Color(0xF51E2E36), Color(0xF80C1220))))
                .border(1.dp, Color(0x66F0D59A), RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Label(headline, 17.dp, Ink.goldLight, FontWeight.Bold, TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            // getOrElse keeps a short list from throwing. A missing entry shows as 0 points, or as
            // the fallback name "Gegner".
            val line = "Du $myScore (+${s.roundPts.getOrElse(me) { 0 }}) · " +
                "${s.names.getOrElse(opp) { "Gegner" }} $oppScore (+${s.roundPts.getOrElse(opp) { 0 }})"
            Label(line, 13.dp, Ink.text, FontWeight.Bold, TextAlign.Center)
            // The Cabo suffix is added only when cabo holds a non-negative player index. An
            // unknown index shows "?".
            Label(
                "Gesamt ${s.totals.getOrElse(me) { 0 }} : ${s.totals.getOrElse(opp) { 0 }}" +
                    if (s.cabo >= 0) " · Cabo von ${s.names.getOrElse(s.cabo) { "?" }}" else "",
                11.dp, Ink.dim, align = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // Once this player is marked ready, the button turns quiet and disabled, so onReady
            // cannot fire again until GameState changes.
            val ready = s.ready.getOrElse(me) { false }
            Btn(
                caption = when { ready -> "Warte auf die andere Person…"; matchOver -> "Neues Spiel"; else -> "Nächste Runde" },
                kind = if (ready) BtnKind.QUIET else BtnKind.PRIMARY,
                modifier = Modifier.fillMaxWidth(), enabled = !ready,
            ) { onReady() }
        }
    }
}

/**
 * A missing hand counts as empty and a card with a null value counts as 0. For example, values 3,
 * null and 7 sum to 10.
 */
private fun handSum(g: GameState, index: Int) = g.hands.getOrNull(index).orEmpty().sumOf { it.value ?: 0 }

/**
 * The title takes weight 2 and each of the three cells takes weight 1. Out of 5 units, the title
 * therefore gets two fifths of the row and each right-aligned cell gets one fifth.
 */
@Composable
private fun ScoreRow(title: String, a: String, b: String, c: String, strong: Boolean = false) {
    val tone = if (strong) Ink.text else Ink.dim
    val weight = if (strong) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Label(title, 14.dp, tone, weight, modifier = Modifier.weight(2f), maxLines = 1)
        for (cell in listOf(a, b, c)) {
            Label(cell, 14.dp, tone, weight, align = TextAlign.End, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * A full-screen backdrop with a centred card. Tapping the backdrop calls onNo, which gives the
 * same result as "Doch nicht".
 */
@Composable
fun CaboConfirm(onYes: () -> Unit, onNo: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Ink.backdrop).clickable { onNo() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(28.dp).clip(RoundedCornerShape(20.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFA203038), Color(0xFC0D121E))))
                .border(1.dp, Color(0x66F0D59A), RoundedCornerShape(20.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Label("Cabo rufen?", 20.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // This text repeats the scoring rule from RULES, so both need to change together if
            // the penalty changes.
            Label(
                "Die andere Person hat danach genau einen Zug. " +
                    "Liegst du daneben, kassierst du deine Summe plus zehn Punkte.",
                13.dp, Ink.dim, align = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            // Both buttons take weight 1, so they split the row width equally on either side of
            // the 10 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Btn("Doch nicht", BtnKind.QUIET, Modifier.weight(1f)) { onNo() }
                Btn("CABO", BtnKind.PRIMARY, Modifier.weight(1f)) { onYes() }
            }
        }
    }
}
