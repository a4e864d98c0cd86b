/*
 * Compares each game state with the one before it to find which cards moved, then flies them on
 * screen. Moves.onState matches card ids between the old and new hands and the discard top to
 * build Legs, appends them to legs, and records the last slot filled and the pile top to keep
 * showing meanwhile. The view hands legs to FlightLayer, which looks up screen rectangles in
 * Geometry and animates one card at a time. Its callbacks let the caller clear Moves. A leg whose
 * place Geometry lacks lands at once without any motion.
 */
package de.zenlavia.cabo.core

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.round
import kotlinx.coroutines.delay

/** Where a card can be: the held card's place on the table, the discard pile, a hand slot. */
enum class Spot { TABLE, DISCARD, HAND }

/** A place a card flies from or to; [ref] names the slot of a [Spot.HAND]. */
data class Place(val spot: Spot, val ref: Ref? = null)

/** One card's flight, [value] null for a card flown face down; [page] shows while it flies. */
data class Leg(val from: Place, val to: Place, val value: Int?, val page: Int)

/**
 * Works out from one game state to the next which cards moved where. [pageOf] gives the pager
 * page of a hand from its owner and you, [tablePage] the table's page. No caller gives [flag] a
 * use yet.
 */
class Moves(private val pageOf: (owner: Int, you: Int) -> Int, private val tablePage: Int, flag: Boolean) {
    /** The flights still to fly; a new list on each change, emptied by [clear]. */
    var legs by mutableStateOf<List<Leg>>(emptyList())
        private set
    /** The slot a card went into last. */
    var changed by mutableStateOf<Ref?>(null)
        private set
    /** The discard pile's top from before the flights, shown until they land. */
    var pendingDiscard by mutableStateOf<Card?>(null)
        private set
    /**
     * Publicly settable; onState neither reads nor writes it.
     */
    var spotlight by mutableStateOf<Ref?>(null)
    /**
     * The previous state, replaced on every call even when nothing flies.
     */
    private var last: GameState? = null

    /**
     * Empties only the flights; changed and pendingDiscard keep their values until the next batch.
     */
    fun clear() { legs = emptyList() }

    fun onState(s: GameState) {
        val prev = last
        last = s
        // A new round deals anew: nothing flies.
        if (prev == null || prev.room != s.room || prev.round != s.round) return
        // Card id to slot across both hands of the previous state.
        val before = prev.hands.flatMapIndexed { o, h -> h.mapIndexed { i, c -> c.id to Ref(o, i) } }.toMap()
        val found = mutableListOf<Leg>()
        s.hands.forEachIndexed { o, hand ->
            hand.forEachIndexed { i, c ->
                val ref = Ref(o, i)
                // A card in the same slot stays put, and one found in another slot flies from
                // there. A new id equal to the previously held card flies from the table. Any
                // other new id flies nothing. The flight uses the new state's value, so a hidden
                // card flies face down.
                val from = before[c.id]
                when {
                    from == ref -> null
                    from != null -> Place(Spot.HAND, from)
                    c.id == prev.drawn?.id -> Place(Spot.TABLE)
                    else -> null
                }?.let { found += Leg(it, Place(Spot.HAND, ref), c.value, pageOf(o, s.you)); changed = ref }
            }
        }
        val top = s.discardTop
        // When a card is now held, the top changed because the old top was taken, so nothing flies
        // from the table.
        if (top != null && top.id != prev.discardTop?.id) {
            // From a hand, else from the table, unless the old top was just taken from the pile.
            val from = before[top.id]?.let { Place(Spot.HAND, it) } ?: Place(Spot.TABLE).takeIf { s.drawn == null }
            from?.let { found += Leg(it, Place(Spot.DISCARD), top.value, tablePage) }
        }
        if (found.isEmpty()) return
        // Captured only when a batch starts, so while batches pile up, the oldest top stays on
        // show.
        if (legs.isEmpty()) pendingDiscard = prev.discardTop
        // A new list object each time, so a LaunchedEffect keyed on it sees the change.
        legs = legs + found
    }
}

/** Where the table's places lie on screen, in root coordinates, for the flights. */
class Geometry {
    /**
     * Subtracted from root rectangles so the flying card's offset is relative to this layer.
     */
    var origin = Offset.Zero
    var height = 0
    /**
     * Keyed by Place equality, so marking a place again overwrites its rectangle.
     */
    private val places = mutableMapOf<Place, Rect>()

    fun markTable(r: Rect) { places[Place(Spot.TABLE)] = r }
    fun markDiscard(r: Rect) { places[Place(Spot.DISCARD)] = r }
    fun put(ref: Ref, r: Rect) { places[Place(Spot.HAND, ref)] = r }
    internal fun rectOf(p: Place) = places[p]
}

/**
 * Flies each leg's card from its place to the next, after [scrollTo] has shown the leg's page;
 * lights the target slot, calls [onLand] as a card lands and [onDone] when all have flown.
 */
@Composable
fun FlightLayer(
    legs: List<Leg>,
    art: Map<String, ImageBitmap>,
    geometry: Geometry,
    onSpotlight: (Ref?) -> Unit,
    scrollTo: suspend (Int) -> Unit,
    onLand: () -> Unit,
    onDone: () -> Unit,
) {
    // The leg in flight and its target rectangle; null between flights.
    var flying by remember { mutableStateOf<Pair<Leg, Rect>?>(null) }
    val pos = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // Any change to legs restarts this effect, which flies the list from its first leg.
    LaunchedEffect(legs) {
        if (legs.isEmpty()) return@LaunchedEffect
        for (leg in legs) {
            // The rectangles are read only after the page is scrolled into view.
            scrollTo(leg.page)
            val from = geometry.rectOf(leg.from)
            val to = geometry.rectOf(leg.to)
            if (from != null && to != null) {
                flying = leg to to
                pos.snapTo(from.topLeft - geometry.origin)
                pos.animateTo(to.topLeft - geometry.origin, tween(460, easing = FastOutSlowInEasing))
            }
            // A leg that could not fly still spotlights its target, calls onLand and waits 260 ms.
            flying = null
            // A discard target has no ref, so the spotlight goes out for it.
            onSpotlight(leg.to.ref)
            onLand()
            delay(260)
        }
        onSpotlight(null)
        onDone()
    }
    flying?.let { (leg, to) ->
        val height = with(LocalDensity.current) { to.height.toDp() }
        CardFace(art, leg.value, leg.value != null, height, modifier = Modifier.offset { pos.value.round() })
    }
}
