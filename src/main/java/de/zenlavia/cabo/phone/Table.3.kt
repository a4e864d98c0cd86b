package de.zenlavia.cabo.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.Turn

/**
 * An active value outside 0..2 highlights no dot.
 */
@Composable
private fun Dots(active: Int, modifier: Modifier) {
    Column(
        modifier.padding(end = 7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        (0..2).forEach { dot ->
            Box(
                Modifier
                    .size(if (dot == active) 9.dp else 6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (dot == active) Ink.gold else Color(0x66FFFFFF))
            )
        }
    }
}

@Composable
internal fun TableField(
    s: GameState,
    art: Map<String, ImageBitmap>,
    phone: PhoneState,
    geo: Geometry,
    keepArmed: Boolean,
    powerArmed: Boolean
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxSize().padding(vertical = 2.dp)
            .background(Brush.verticalGradient(listOf(Color(0x1FD7AD66), Color(0x0D000000))), shape)
            .border(1.dp, Ink.panelEdge, shape)
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Chip("Tisch", Ink.goldLight)
        Spacer(Modifier.height(8.dp))
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
            val labelReserve = 50.dp
            // Half the width left after a 30.dp allowance, turned into a height at a width:height
            // of 0.6667; e.g. maxWidth 330.dp gives (300 / 2) / 0.6667 ≈ 225.dp.
            val targetPileWidth = ((maxWidth - 30.dp) / 2) / 0.6667f
            // Height also stays within the box minus 50.dp for labels, but never drops below
            // 40.dp, even if that overflows a very small box.
            val pileH = minOf(targetPileWidth, maxHeight - labelReserve).coerceAtLeast(40.dp)
            Piles(s, art, phone, pileH, geo)
        }
        Spacer(Modifier.height(6.dp))
        Label(
            tableTitle(s, keepArmed, powerArmed), 13.dp,
            if (s.myTurn) Ink.goldLight else Ink.dim, FontWeight.Bold, TextAlign.Center,
            Modifier.fillMaxWidth(), maxLines = 1
        )
        Spacer(Modifier.height(8.dp))
        // While waiting, the only action offered is inviting the bot; the turn actions appear only
        // once a second player exists.
        if (s.waiting) {
            Btn("Rechner einladen", BtnKind.QUIET, Modifier.fillMaxWidth()) { phone.summonBot() }
        } else {
            TableActions(s, phone, keepArmed, powerArmed)
        }
    }
}

/**
 * Order matters: waiting wins over everything, then any opponent turn; only after that are phases
 * read as the local player's own. An unlisted phase on our turn yields an empty title.
 */
private fun tableTitle(s: GameState, keepArmed: Boolean, powerArmed: Boolean): String = when {
    s.waiting -> "Warte auf die zweite Person"
    !s.myTurn -> {
        // Falls back to a generic name when no name is stored for the opponent index.
        val who = s.names.getOrElse(s.opponent) { "Gegner" }
        when (s.phase) {
            "draw" -> "$who zieht…"
            "looking" -> "$who merkt sich eine Karte…"
            "decide", "mustSwap" -> "$who überlegt…"
            "peek" -> "$who nutzt PEEK"
            "spy" -> "$who nutzt SPY"
            "swapA", "swapB" -> "$who nutzt SWAP"
            else -> "$who ist am Zug…"
        }
    }

    s.phase == "draw" -> "Woher ziehst du?"
    s.phase == "decide" -> "Behalten, ablegen oder ${Turn.powerName(s)}?"
    s.phase == "mustSwap" -> "Diese Karte musst du behalten."
    s.phase in setOf("peek", "spy", "swapA", "swapB") -> {
        val name = Turn.powerName(s)
        if (powerArmed) "$name — wähle eine Karte." else "$name nutzen?"
    }

    else -> ""
}
