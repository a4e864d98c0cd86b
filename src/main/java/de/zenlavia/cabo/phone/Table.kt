/*
 * Renders the phone's Cabo table screen in Compose: a top bar, a pile summary line, a three-page
 * vertical pager, a one-line coach hint, an animated bottom action bar and a layer for cards in
 * flight drawn above them all. TableScreen works out from GameState and the two arm flags which
 * page should be visible, and a chain of effects passes that choice through PhoneState.tab into
 * the pager, holding it back while PhoneState.legs still has flights. Layout callbacks in the
 * screen, the piles and the hands write bounds into one remembered Geometry, which FlightLayer is
 * handed. Turn.actions is split between the buttons on the table page and the bottom bar, and both
 * sets go through fire to PhoneState. The table title, the coach and the button captions build
 * German text from the game phase.
 */
package de.zenlavia.cabo.phone

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.CARD_RATIO
import de.zenlavia.cabo.core.CardFace
import de.zenlavia.cabo.core.Cue
import de.zenlavia.cabo.core.EmptySlot
import de.zenlavia.cabo.core.FlightLayer
import de.zenlavia.cabo.core.FlipCard
import de.zenlavia.cabo.core.FlipInPlace
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.Ref
import de.zenlavia.cabo.core.Sounds
import de.zenlavia.cabo.core.Spot
import de.zenlavia.cabo.core.Turn

/**
 * Page indices of the vertical pager, from top to bottom: opponent 0, table 1, me 2. Dots walks
 * PAGE_OPP..PAGE_ME, so the three values must stay contiguous and in that order.
 */
const val PAGE_ME = 2
const val PAGE_OPP = 0
const val PAGE_TABLE = 1

/*
 * The table screen: the layout of the board, the pager of hands and
 * the side effects that keep the phone's tab and pager in step with the game.
 */
@Composable
internal fun TableScreen(
    s: GameState,
    art: Map<String, ImageBitmap>,
    st: PhoneState,
    revealed: Map<Int, Int>,
    keepArmed: Boolean,
    powerArmed: Boolean,
    online: Boolean,
    sounds: Sounds,
) {
    val you = s.you
    val opp = s.opponent
    val lookingAt = s.lookingAt

    // What the state wants the table to be looking at right now.
    val targetTab = when {
        // The first branch that matches wins, so a possible pick comes before any revealed card.
        // For example, if an opponent card is in revealed and Turn.canPickMine is also true but
        // Turn.canPickOpp is not, the target is PAGE_ME.
        Turn.canPickOpp(s, powerArmed) -> PAGE_OPP
        Turn.canPickMine(s, keepArmed, powerArmed) -> PAGE_ME
        openIn(s, revealed, opp) -> PAGE_OPP
        // A non-null spiedSlot also leads here, because HandField only compares spiedSlot against
        // my own hand.
        openIn(s, revealed, you) || s.spiedSlot != null -> PAGE_ME
        // lookingAt names an owner and a slot; any owner other than me counts as the opponent's
        // page.
        lookingAt != null -> if (lookingAt.owner != you) PAGE_OPP else PAGE_ME
        // A pending decision on the table shows the middle page.
        tableDecision(s, keepArmed, powerArmed) -> PAGE_TABLE
        // With nothing pending, the page follows the turn: the opponent's hand while they play,
        // mine otherwise.
        !s.myTurn -> PAGE_OPP
        else -> PAGE_ME
    }

    // Created once per composition and filled by the onGloballyPositioned callbacks below and in
    // the piles and hands.
    val geometry = remember { Geometry() }
    // Three pages in all; the screen starts on my own hand until the first effect sets a tab.
    val pagerState = rememberPagerState(initialPage = PAGE_ME) { 3 }

    // Switch to the target tab only once no flight is running.
    LaunchedEffect(targetTab, st.legs) {
        // Setting st.tab here restarts the scroll effect below. Because the effect is keyed on
        // legs as well, a target that was held back during a flight is applied as soon as the legs
        // list becomes empty.
        if (st.legs.isEmpty()) st.tab = targetTab
    }

    // Arm the power step as soon as it is my turn in a power phase.
    LaunchedEffect(s.phase, s.myTurn) {
        // Keyed only on phase and myTurn, so armPowerNow runs once when either changes and not on
        // every recomposition.
        if (s.myTurn && s.phase in POWER_PHASES) st.armPowerNow()
    }

    // Scroll the pager to the requested tab once no flight is running.
    LaunchedEffect(st.tab, st.legs) {
        // Scrolls over 520 ms; while legs are running the request is skipped and comes back when
        // legs changes.
        if (st.legs.isEmpty()) pagerState.animateScrollToPage(
            page = st.tab, animationSpec = tween(520, easing = FastOutSlowInEasing),
        )
    }

    // Report the pager's settled page to the phone state.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector stays active for the life of the screen; snapshotFlow
        // emits the settled page after each swipe or scroll finishes, and TabCollector gets those
        // values.
        snapshotFlow { pagerState.settledPage }.collect(TabCollector(st))
    }

    // The outer Box fills the screen and records its top-left offset in the root and its height in
    // pixels, giving Geometry a frame for the bounds that the cards report.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                geometry.origin = it.boundsInRoot().topLeft
                geometry.height = it.size.height
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TopBar(s, st, online, sounds)
            // Tapping the pile line asks for the middle page through st.tab, so the same effect
            // chain scrolls there.
            TableLine(s, { st.tab = PAGE_TABLE })

            // weight(1f) gives the pager all the height left after the top bar, the pile line, the
            // coach and the bottom bar.
            Box(modifier = Modifier.weight(1f)) {
                // beyondViewportPageCount = 1 keeps the pages next to the visible one composed
                // even while they are off screen.
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                ) { page ->
                    PagerPage(
                        s = s, art = art, st = st, geo = geometry,
                        keepArmed = keepArmed, powerArmed = powerArmed, revealed = revealed,
                        opp = opp, me = you,
                    )(this, page)
                }
                // Uses currentPage rather than settledPage, so the active dot already moves during
                // a swipe.
                Dots(
                    pagerState.currentPage,
                    Modifier.align(Alignment.CenterEnd),
                )
            }

            // The coach keeps a fixed height, while the bottom bar animates its own height, so
            // only the pager grows or shrinks when the bar opens.
            Coach(s, keepArmed, powerArmed, st)
            BottomBar(s, st, keepArmed, powerArmed)
        }

        // Layer for cards in flight above the table.
        // FlightLayer is drawn after the Column in the same Box, so cards in flight sit above the
        // table. Its last callback empties legs, which re-runs both effects keyed on legs.
        FlightLayer(
            st.legs,
            art,
            geometry,
            { st.spotlight = it },
            { page ->
                pagerState.animateScrollToPage(
                    page,
                    animationSpec = tween(780, easing = FastOutSlowInEasing),
                )
            },
            { sounds.play(Cue.LAND) },
            { st.clearLegs() },
        )
    }
}

/** Phases in which a card power is armed when it is my turn. */
private val POWER_PHASES = setOf("peek", "spy", "swapA", "swapB")

/**
 * True when at least one card in hand i has its id as a key in the revealed map; a player index
 * with no hand gives an empty list and so false.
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

/**
 * The bar is 44 dp high; the title, the room and round chip, the score chip and an optional
 * offline chip sit on the left, and the weighted Spacer pushes the three header buttons to the
 * right edge.
 */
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
        // Shows my total and then the opponent's, with 0 for a missing entry; any cabo value of 0
        // or above switches the chip colour to Ink.bad.
        Chip(
            "${state.totals.getOrElse(state.you) { 0 }} : ${state.totals.getOrElse(state.opponent) { 0 }}",
            if (state.cabo >= 0) Ink.bad else Ink.text,
        )
        if (!online) {
            Spacer(Modifier.width(5.dp))
            Chip("offline", Ink.bad)
        }
        // Right-aligned utility buttons.
        Spacer(Modifier.weight(1f))
        // The caption is read from sounds.enabled on each recomposition, so it shows the state
        // before the tap.
        HeaderBtn(if (sounds.enabled) "Ton an" else "Ton aus") { sounds.toggle() }
        // The log and rules buttons only set phoneState.sheet; nothing here opens a sheet
        // directly.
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
        // A discard pile without a top card, or a top card with a null value, shows a dash
        // instead.
        Label(
            "Ablage ${state.discardTop?.value?.toString() ?: "—"}",
            13.dp,
            Ink.goldLight,
            FontWeight.Bold,
        )
        // The drawn-card label appears only while a card is held; a null value shows "verdeckt".
        state.drawn?.let {
            Label("gezogen ${it.value?.toString() ?: "verdeckt"}", 12.dp, Ink.gold, FontWeight.Bold)
        }
    }
}

@Composable
private fun Dots(active: Int, modifier: Modifier) {
    // The active dot is 9 dp and gold, the others are 6 dp and translucent white;
    // RoundedCornerShape(50) makes each one a circle.
    Column(
        modifier.padding(end = 7.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        (PAGE_OPP..PAGE_ME).forEach { dot ->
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
    // Same panel styling as the hand pages: a gradient background and a border with the same 16 dp
    // shape, then an 8 dp inner padding.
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
            // The piles sit side by side with a 30 dp gap, so each card may take half the
            // remaining width, which is then divided by CARD_RATIO to give a height. That height
            // is also capped by the available height minus 50 dp for the labels; if maxHeight is
            // 80 dp, the cap is 30 dp and coerceAtLeast raises it to 40 dp.
            val targetPileHeight = ((maxWidth - 30.dp) / 2) / CARD_RATIO
            val pileH = minOf(targetPileHeight, maxHeight - labelReserve).coerceAtLeast(40.dp)
            Piles(s, art, phone, pileH, geo)
        }
        Spacer(Modifier.height(6.dp))
        Label(
            tableTitle(s, keepArmed, powerArmed), 13.dp,
            if (s.myTurn) Ink.goldLight else Ink.dim, FontWeight.Bold, TextAlign.Center,
            Modifier.fillMaxWidth(), maxLines = 1
        )
        Spacer(Modifier.height(8.dp))
        // While the second seat is empty, the only control is the quiet button that calls
        // summonBot, and the action row is not shown.
        if (s.waiting) {
            Btn("Rechner einladen", BtnKind.QUIET, Modifier.fillMaxWidth()) { phone.summonBot() }
        } else {
            TableActions(s, phone, keepArmed, powerArmed)
        }
    }
}

/**
 * Checked in order: waiting, then one phrase per phase for the opponent's turn using their name or
 * "Gegner", then prompts for my own phases, and an empty string for anything else.
 */
private fun tableTitle(s: GameState, keepArmed: Boolean, powerArmed: Boolean): String = when {
    s.waiting -> "Warte auf die zweite Person"
    !s.myTurn -> {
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
    // For power phases the title depends on whether the power is already armed: the prompt to pick
    // a card, or the question whether to use it.
    s.phase in POWER_PHASES -> {
        val name = Turn.powerName(s)
        if (powerArmed) "$name — wähle eine Karte." else "$name nutzen?"
    }

    else -> ""
}

/**
 * Mitte: zwei Fächer nebeneinander — links der Nachzieh-Stapel, rechts die
 * offene Ablage.
 */
@Composable
private fun Piles(
    game: GameState,
    images: Map<String, ImageBitmap>,
    phone: PhoneState,
    height: Dp,
    geo: Geometry
) {
    // canDraw decides whether either pile reacts to clicks.
    val canDraw = Turn.canDraw(game)
    // fromDeck and fromDiscard are mutually exclusive. Any drawnFrom value other than "discard",
    // including null, counts as the deck.
    val held = game.drawn
    val fromDeck = held != null && game.drawnFrom != "discard"
    val fromDiscard = held != null && game.drawnFrom == "discard"
    Row(
        horizontalArrangement = Arrangement.spacedBy(30.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // A card drawn from the deck is shown where the deck stands, and its bounds are
            // registered as the table spot.
            if (fromDeck) {
                FlipInPlace(
                    images, held.value, height,
                    Modifier.onGloballyPositioned { geo.markTable(it.boundsInRoot()) }
                )
            } else if (game.deckCount > 0) {
                CardFace(
                    images, null, false, height,
                    movable = canDraw,
                    modifier = Modifier.clickable(enabled = canDraw) { phone.draw("deck") }
                )
            } else EmptySlot(height)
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
            // The card shown on the discard pile comes from the first of these that applies: the
            // card held from the discard, the pendingDiscard while a flight is heading to the
            // discard, or the current discardTop.
            val top = if (fromDiscard) held else (if (atDiscard) phone.pendingDiscard else game.discardTop)
            if (top != null) {
                // The held card stays movable even when it is not this player's turn to draw, but
                // a click only draws while canDraw is true.
                CardFace(
                    images, top.value, true, height,
                    movable = canDraw || fromDiscard,
                    modifier = Modifier
                        .onGloballyPositioned { c ->
                            if (fromDiscard) geo.markTable(c.boundsInRoot())
                            else geo.markDiscard(c.boundsInRoot())
                        }
                        .clickable(enabled = canDraw) { phone.draw("discard") }
                )
            } else EmptySlot(height)
            Spacer(Modifier.height(5.dp))
            Label(
                if (fromDiscard) "gezogen" else "Ablage",
                11.dp, if (fromDiscard) Ink.gold else Ink.dim, weight = FontWeight.Bold
            )
        }
    }
}

// Draws one player's hand: a name chip above a 2×2 grid of face-up or face-down
// cards, with tappable and highlighted slots.
@Composable
internal fun HandField(
    state: GameState, art: Map<String, ImageBitmap>, st: PhoneState,
    revealed: Map<Int, Int>, keepArmed: Boolean, powerArmed: Boolean,
    player: Int, geo: Geometry,
) {
    // mine decides the label, the tint and the spy rule; myTurn for this hand is false after the
    // game ends and during setup.
    val mine = player == state.you
    val hand = state.hands.getOrElse(player) { emptyList() }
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
        // After the game the label adds the sum of the hand, counting a card with a null value as
        // 0.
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
            // The card height is the smaller of a width bound and a height bound, with sep as the
            // gap in both directions. For example, with maxHeight 400 dp the height bound is (400
            // − 26) / 2 = 187 dp; the width bound is half of maxWidth − 26 dp divided by
            // CARD_RATIO.
            val cardHeight = minOf(
                (maxWidth - sep) / 2f / CARD_RATIO,
                (maxHeight - sep) / 2f,
            ).coerceAtLeast(40.dp)
            // When any card can be tapped, the cards that can't are faded.
            val anyTappable = (0..1).any { owner -> (0..3).any { slot ->
                st.tappable(state, revealed, keepArmed, powerArmed, owner, slot)
            } }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                for (r in 0..1) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sep),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (col in 0..1) {
                            // Slots run row by row: 0 and 1 on the top row, 2 and 3 on the bottom.
                            val slot = r * 2 + col
                            val card = hand.getOrNull(slot)
                            if (card == null) EmptySlot(cardHeight)
                            else {
                                val tappable = st.tappable(state, revealed, keepArmed, powerArmed, player, slot)
                                val known = card.id in revealed
                                val mySpied = mine && state.spiedSlot == slot
                                // A slot that is already known does not count as looked at, which
                                // keeps the eye label on its known branch.
                                val lookedAt = state.lookingAt == Ref(player, slot) && !known
                                val peek = mySpied || lookedAt ||
                                    (known && state.phase != "setup")
                                // A card's own value comes first; otherwise the value revealed for
                                // its id is used, if there is one.
                                val value = card.value ?: revealed[card.id]
                                // The card shows its face at the end of the game or whenever a
                                // value is available.
                                val face = state.over || value != null
                                // Highlighted when known, spied, looked at, armed
                                // or in the spotlight.
                                val highlighted = known || mySpied || lookedAt ||
                                    st.armed == Ref(player, slot) || st.spotlight == Ref(player, slot)
                                // Marked when tappable or just changed.
                                val changed = tappable || st.changed == Ref(player, slot)
                                // Spy colour for peeked slots, gold otherwise.
                                val eye = if (peek) Ink.spy else Ink.gold
                                // The first match gives the label. A known card in the opponent's
                                // hand reads SPY, a known card of mine outside setup reads PEEK,
                                // and a card being looked at reads PEEK if its owner has the turn
                                // and SPY otherwise.
                                val eyeLabel = when {
                                    mySpied -> "SPY"
                                    known && !mine -> "SPY"
                                    known && state.phase != "setup" -> "PEEK"
                                    lookedAt -> if (player == state.turn) "PEEK" else "SPY"
                                    else -> null
                                }
                                // Once any card anywhere is tappable, cards that are not tappable,
                                // not known and not spied are drawn at 40 % opacity; if nothing is
                                // tappable, every card stays fully opaque.
                                val fade = if (tappable || known || mySpied ||
                                    !anyTappable) 1f else 0.40f
                                FlipCard(
                                    art, value, face, cardHeight, highlighted,
                                    caption = slot + 1,
                                    changed = changed,
                                    eye = eye, eyeLabel = eyeLabel,
                                    modifier = Modifier
                                        .onGloballyPositioned { geo.put(Ref(player, slot), it.boundsInRoot()) }
                                        .alpha(fade)
                                        .clickable(enabled = tappable) { st.onCard(state, revealed, player, slot) },
                                )
                            }
                        }
                    }
                    // The spacer goes only after the first row, so the gap between the rows
                    // matches sep.
                    if (r == 0) Spacer(Modifier.height(sep))
                }
            }
        }
    }
}

/** Der Coach sagt in einem Satz, was als Naechstes passiert. */
@Composable
private fun Coach(s: GameState, keepArmed: Boolean, powerArmed: Boolean, ph: PhoneState) {
	// The hint text is gold while it is my turn and the game is running, and dim otherwise.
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
		val myName = s.names.getOrElse(s.you) { "" }
		// Picks the most recent log line that does not start with my name; if my name is empty,
		// the last line of the log is used.
		val event = s.log.lastOrNull { myName.isEmpty() || !it.startsWith(myName) }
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
 * Checked in order: waiting, game over (an empty hint), an armed slot, setup, a spied slot, the
 * opponent's turn, and finally my own phase.
 */
private fun hint(s: GameState, keepArmed: Boolean, powerArmed: Boolean, ph: PhoneState): String {
	if (s.waiting) return "Noch niemand da."
	if (s.over) return ""
	// An armed slot overrides every phase prompt, so the hint matches the confirm button in the
	// bottom bar.
	if (ph.armed != null) return "Bestätigen — der Tausch ist blind."
	if (s.phase == "setup") {
		val seen = s.looked.getOrElse(s.you) { 0 }
		// During setup the count comes from looked; for example, after one card it reads "(1/2)".
		// At two or more, the memorized flag chooses between waiting and the prompt to memorize.
		return if (seen < 2) "Tippe zwei deiner Karten an ($seen/2)"
		else if (s.memorized.getOrElse(s.you) { false }) "Warte auf die andere Person…"
		else "Einprägen — dann wieder umdrehen."
	}
	// Der Gegner sieht sich gerade eine meiner Karten an.
	val slot = s.spiedSlot
	// Whenever spiedSlot is set, this warning is shown, using the one-based slot number.
	if (slot != null) {
		val spy = s.names.getOrElse(s.opponent) { "Gegner" }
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
	// On my own turn most phases give a prompt only once the matching step is armed; mustSwap and
	// looking always give one.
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

// The bottom action bar of the table screen and the helpers that give each
// action its caption, button style and effect. The bar shows the armed-slot
// swap buttons or the allowed memo and skip actions.
@Composable
private fun BottomBar(state: GameState, st: PhoneState, keepArmed: Boolean, powerArmed: Boolean) {
    val armed = st.armed
    // The bar only carries MEMO and SKIP; the other actions are shown on the table page through
    // TableActions.
    val actions = if (state.over) emptyList()
    else Turn.actions(state, keepArmed, powerArmed)
        .filter { it == ActionId.MEMO || it == ActionId.SKIP }
    // The height animates over 220 ms between 66 dp and 0 dp, so the bar collapses when there is
    // neither an armed slot nor an action.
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
        // An armed slot takes the place of all other actions: cancel clears st.armed and the
        // primary button calls st.commit.
        if (armed != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Abbrechen als stiller Text, nicht als zweite Vollflaeche.
                Btn("Abbrechen", BtnKind.QUIET, Modifier.weight(1f),
                    onClick = { st.armed = null })
                // armed.slot is zero-based, so slot 0 shows as "Platz 1".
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

/** The table's own decisions; MEMO and SKIP belong to [BottomBar]. */
@Composable
private fun TableActions(s: GameState, phone: PhoneState, keepArmed: Boolean, powerArmed: Boolean) {
    // The exact complement of the filter in BottomBar, so each action appears in exactly one
    // place.
    val actions = Turn.actions(s, keepArmed, powerArmed).filter { it != ActionId.MEMO && it != ActionId.SKIP }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (a in actions) {
            Btn(caption(s, a, keepArmed, powerArmed), kindOf(a), Modifier.weight(1f)) { fire(s, phone, a) }
        }
    }
}

/**
 * CABO and every action not listed are primary, SKIP is quiet and DISCARD is styled as danger.
 */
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
        // CABO only sets confirmCabo on the phone state, while the other actions call a method on
        // PhoneState directly.
        ActionId.CABO -> st.confirmCabo = true
        ActionId.MEMO -> st.memo()
    }
}

/** Beschriftungen in menschlicher Sprache. */
private fun caption(s: GameState, a: ActionId, keepArmed: Boolean, powerArmed: Boolean): String = when (a) {
    // KEEP's caption changes once keep is armed, because the next step is choosing the slot to
    // replace.
    ActionId.KEEP -> if (keepArmed) "Platz wählen" else "Behalten"
    ActionId.DISCARD -> "Ablegen"
    // Die Fähigkeit beim Namen nennen.
    ActionId.POWER -> {
        val name = Turn.powerName(s)
        // While the power is armed, its name gets a "wählen" suffix to show that a card must be
        // picked.
        if (powerArmed) "$name · wählen" else name
    }
    ActionId.SKIP -> "Überspringen"
    ActionId.MEMO -> "Karten umdrehen"
    ActionId.CABO -> "CABO"
}
