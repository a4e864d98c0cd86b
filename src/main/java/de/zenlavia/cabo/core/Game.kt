/*
 * Holds one player's view of a two-seat card game as the server sends it, and works out from that
 * view what may be tapped and offered. GameState.parse builds the whole state from one JSON
 * object, turning hidden card values and absent optional objects into null. Turn reads only a
 * GameState plus the client's two armed flags, keep and power. Every rule it gives first requires
 * a game that is neither over nor waiting. Phases are plain strings compared by name, so a phase
 * no rule names offers nothing.
 */
package de.zenlavia.cabo.core

import org.json.JSONArray
import org.json.JSONObject

/** One card as this player sees it; [value] is null while it is hidden. */
data class Card(val id: Int, val value: Int?)

/** One card place: the hand of player [owner], slot 0–3. */
data class Ref(val owner: Int, val slot: Int)

enum class ActionId { KEEP, DISCARD, POWER, SKIP, CABO, MEMO }

/** The game as the server shows it to one player ([you] is that player's seat). */
data class GameState(
    val room: String,
    val round: Int,
    val you: Int,
    val turn: Int,
    val phase: String,
    val over: Boolean,
    val waiting: Boolean,
    val hands: List<List<Card>>,
    val deckCount: Int,
    val discardTop: Card?,
    val drawn: Card?,
    val drawnFrom: String?,
    val names: List<String>,
    val online: List<Boolean>,
    val totals: List<Int>,
    val roundPts: List<Int>,
    val ready: List<Boolean>,
    val cabo: Int,
    val winner: Int,
    val log: List<String>,
    val lookingAt: Ref?,
    val looked: List<Int>,
    val memorized: List<Boolean>,
) {
    /**
     * Assumes the seats are 0 and 1: seat 0 gets 1, and seat 1 gets 0.
     */
    val opponent get() = 1 - you
    val myTurn get() = turn == you

    /** The slot of my own card that the other player is looking at right now. */
    val spiedSlot get() = lookingAt?.takeIf { it.owner == you && turn != you }?.slot

    companion object {
        /**
         * Every key is required except discardTop, drawn, drawnFrom and lookingAt, and a missing
         * required key makes org.json throw. A missing or empty drawnFrom becomes null.
         */
        fun parse(o: JSONObject) = GameState(
            o.getString("room"), o.getInt("round"), o.getInt("you"), o.getInt("turn"), o.getString("phase"),
            o.getBoolean("over"), o.getBoolean("waiting"),
            o.getJSONArray("hands").list { getJSONArray(it).list { card(getJSONObject(it)) } },
            o.getInt("deckCount"), o.optJSONObject("discardTop")?.let(::card), o.optJSONObject("drawn")?.let(::card),
            o.optString("drawnFrom").ifEmpty { null },
            o.getJSONArray("names").list { getString(it) },
            o.getJSONArray("online").list { getBoolean(it) },
            o.getJSONArray("totals").list { getInt(it) },
            o.getJSONArray("roundPts").list { getInt(it) },
            o.getJSONArray("ready").list { getBoolean(it) },
            o.getInt("cabo"), o.getInt("winner"),
            o.getJSONArray("log").list { getString(it) },
            o.optJSONObject("lookingAt")?.let { Ref(it.getInt("owner"), it.getInt("slot")) },
            o.getJSONArray("looked").list { getInt(it) },
            o.getJSONArray("memorized").list { getBoolean(it) },
        )

        /**
         * isNull is true both for a JSON null and for a missing key, so either one gives a hidden
         * card.
         */
        private fun card(o: JSONObject) = Card(o.getInt("id"), if (o.isNull("value")) null else o.getInt("value"))
        /**
         * Calls f once per index with the array as receiver, so the lambdas above can write
         * getInt(it) directly.
         */
        private fun <T> JSONArray.list(f: JSONArray.(Int) -> T) = List(length()) { f(it) }
    }
}

/** The rules the view acts on: what may be tapped and which decisions a phase offers. */
object Turn {
    /**
     * The phases in which a power is being carried out; in them actions offers only POWER and
     * SKIP.
     */
    private val POWER_PHASES = setOf("peek", "spy", "swapA", "swapB")

    private fun live(s: GameState) = !s.over && !s.waiting

    /** Looked-at cards wait to be turned back: both setup cards, or the card of a power. */
    private fun memo(s: GameState) = live(s) && when (s.phase) {
        "setup" -> s.looked.getOrElse(s.you) { 0 } >= 2 && !s.memorized.getOrElse(s.you) { false }
        "looking" -> s.myTurn
        else -> false
    }

    fun canDraw(s: GameState) = live(s) && s.myTurn && s.phase == "draw"

    /**
     * In setup the turn does not matter: a player may look at up to two own slots until
     * memorizing, so looked 1 allows a pick even on the other's turn. A decide tap needs armKeep
     * first, and peek and swapA need armPower. The getOrElse defaults cover lists too short for
     * the seat.
     */
    fun canPickMine(s: GameState, keepArmed: Boolean, powerArmed: Boolean) = live(s) && when (s.phase) {
        "setup" -> s.looked.getOrElse(s.you) { 0 } < 2 && !s.memorized.getOrElse(s.you) { false }
        "decide" -> s.myTurn && keepArmed
        "mustSwap" -> s.myTurn
        "peek", "swapA" -> s.myTurn && powerArmed
        else -> false
    }

    /**
     * Only spy and swapB aim at the opponent's hand, and only once the power is armed.
     */
    fun canPickOpp(s: GameState, powerArmed: Boolean) = live(s) && s.myTurn && powerArmed && s.phase in setOf("spy", "swapB")

    /** In setup a slot may be looked at once; its value then shows in this player's view. */
    fun freshInSetup(s: GameState, slot: Int) = s.phase != "setup" || s.hands.getOrNull(s.you)?.getOrNull(slot)?.value == null

    /** A card shown to this player alone that a tap turns back. */
    fun closable(s: GameState, revealed: Map<Int, Int>, card: Card) = card.id in revealed && memo(s)

    /**
     * MEMO is checked first, so in setup it shows whoever's turn it is. In draw, CABO is offered
     * while cabo is below zero. In decide, POWER joins only when the drawn card has a power: a
     * drawn 8 gives KEEP, DISCARD, POWER, and a 3 gives just KEEP, DISCARD.
     */
    fun actions(s: GameState, keepArmed: Boolean, powerArmed: Boolean): List<ActionId> = when {
        memo(s) -> listOf(ActionId.MEMO)
        !live(s) || !s.myTurn -> emptyList()
        s.phase == "draw" -> if (s.cabo < 0) listOf(ActionId.CABO) else emptyList()
        s.phase == "decide" -> listOfNotNull(ActionId.KEEP, ActionId.DISCARD, ActionId.POWER.takeIf { powerName(s) != "" })
        // Once the power is armed, only SKIP remains, because the next allowed tap picks the
        // power's card.
        s.phase in POWER_PHASES -> if (powerArmed) listOf(ActionId.SKIP) else listOf(ActionId.POWER, ActionId.SKIP)
        else -> emptyList()
    }

    /** The power of the running phase, else of the drawn card: 7–8 PEEK, 9–10 SPY, 11–12 SWAP. */
    fun powerName(s: GameState): String = when (s.phase) {
        "peek" -> "PEEK"
        "spy" -> "SPY"
        "swapA", "swapB" -> "SWAP"
        else -> when (s.drawn?.value) { 7, 8 -> "PEEK"; 9, 10 -> "SPY"; 11, 12 -> "SWAP"; else -> "" }
    }
}
