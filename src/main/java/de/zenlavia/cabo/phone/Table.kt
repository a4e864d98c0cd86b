package de.zenlavia.cabo.phone

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import de.zenlavia.cabo.core.Cue
import de.zenlavia.cabo.core.FlightLayer
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Sounds
import de.zenlavia.cabo.core.Turn

const val PAGE_ME = 2
const val PAGE_OPP = 0
const val PAGE_TABLE = 1

/*
 * The table screen: the layout of the board, the pager of hands and
 * the side effects that keep the phone's tab and pager in step with the game.
 */
@Composable
fun TableScreen(
    s: GameState,
    art: Map<String, ImageBitmap>,
    st: PhoneState,
    revealed: Map<Int, Int>,
    revealAll: Boolean,
    frozen: Boolean,
    hinted: Boolean,
    sounds: Sounds,
) {
    val you = s.you
    val opp = s.opponent
    val lookingAt = s.lookingAt

    // What the state wants the table to be looking at right now.
    val targetTab = when {
        // The first matching branch wins, so a pending pick outranks open screens, lookingAt and
        // whose turn it is.
        Turn.canPickOpp(s, frozen) -> PAGE_OPP
        Turn.canPickMine(s, revealAll, frozen) -> PAGE_ME
        tableScreenOpenIn(s, revealed, opp) -> PAGE_OPP
        tableScreenOpenIn(s, revealed, you) || s.spiedSlot != null -> PAGE_ME
        lookingAt != null -> if (lookingAt.owner != you) PAGE_OPP else PAGE_ME
        // A pending decision on the table shows the middle page.
        tableDecision(s, revealAll, frozen) -> PAGE_TABLE
        !s.myTurn -> PAGE_OPP
        else -> PAGE_ME
    }

    val geometry = remember { Geometry() }
    // The page count of 3 must cover PAGE_OPP to PAGE_ME (0 to 2).
    val handState = rememberPagerState(initialPage = PAGE_ME) { 3 }

    // Switch to the target tab only once no flight is running.
    LaunchedEffect(targetTab, st.legs) {
        // The effect is keyed on legs, so a tab change held back during a flight is applied once
        // clearLegs empties the list.
        if (st.legs.isEmpty()) st.tab = targetTab
    }

    // Arm the power step as soon as it is my turn in a power phase.
    LaunchedEffect(s.phase, s.myTurn) {
        if (s.myTurn && s.phase in POWER_PHASES) st.armPowerNow()
    }

    // Scroll the pager to the requested tab once no flight is running.
    LaunchedEffect(st.tab, st.legs) {
        // While legs is non-empty, FlightLayer does the scrolling (780 ms). This 520 ms scroll
        // resumes when the legs clear.
        if (st.legs.isEmpty()) handState.animateScrollToPage(
            page = st.tab, animationSpec = tween(520, easing = FastOutSlowInEasing),
        )
    }

    // Report the pager's settled page to the phone state.
    LaunchedEffect(Unit) {
        // settledPage changes only when a scroll or swipe comes to rest, not mid-gesture. Unit
        // keys the collector to run once per composition.
        snapshotFlow { handState.settledPage }.collect { st.setVisibleTab(it) }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Flights are placed using this root-relative origin and pixel height.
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
            TopBar(s, st, hinted, sounds)
            TableLine(s, { st.tab = PAGE_TABLE })

            Box(modifier = Modifier.weight(1f)) {
                VerticalPager(
                    state = handState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                ) { page ->
                    PageContent(
                        page = page, state = s, art = art, st = st, geometry = geometry,
                        revealAll = revealAll, frozen = frozen, revealed = revealed,
                        opp = opp, you = you,
                    )
                }
                // currentPage follows the scroll as it moves, unlike the settled page reported
                // above.
                Dots(
                    handState.currentPage,
                    Modifier.align(Alignment.CenterEnd),
                )
            }

            Coach(s, revealAll, frozen, st)
            BottomBar(s, st, revealAll, frozen)
        }

        // Layer for cards in flight above the table.
        val legs = st.legs
        // FlightLayer is drawn after the Column in the same Box, so cards in flight sit above the
        // table. Its last callback empties legs, which re-runs both effects keyed on legs.
        FlightLayer(
            legs,
            art,
            geometry,
            { st.spotlight = it },
            { page ->
                handState.animateScrollToPage(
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
