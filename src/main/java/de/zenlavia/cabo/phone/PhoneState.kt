package de.zenlavia.cabo.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.zenlavia.cabo.core.GameClient
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Moves
import de.zenlavia.cabo.core.Ref
import de.zenlavia.cabo.core.Turn
import kotlinx.coroutines.CoroutineScope

/**
 * All the UI state of one running game that the composables need to agree on.
 */
internal class PhoneState(private val client: GameClient, private val scope: CoroutineScope, private val haptics: Haptics) {
    /** How a game gets started; supplied through [onJoin]. */
    private var onJoin: ((room: String, rules: String) -> Unit)? = null

    /**
     * Only enterGame sets this, and never back to false.
     */
    var inGame by mutableStateOf(false)
        private set
    var sheet by mutableStateOf(Sheet.NONE)
    var confirmCabo by mutableStateOf(false)
    /** A card armed by tapping during a swap phase; [commit] picks it. */
    var armed by mutableStateOf<Ref?>(null)

    // A hand's card flies on its owner's page: yours, else the opponent's.
    val moves = Moves({ owner, you -> if (owner == you) PAGE_ME else PAGE_OPP }, PAGE_TABLE, false)
    val legs get() = moves.legs
    val changed get() = moves.changed
    val pendingDiscard get() = moves.pendingDiscard
    /**
     * Stored in moves, not in Compose state here; writes go straight through.
     */
    var spotlight: Ref? get() = moves.spotlight; set(v) { moves.spotlight = v }

    /** Drop every in-flight move. */
    fun clearLegs() = moves.clear()
    /** Which pager tab is showing. */
    var tab by mutableStateOf(0)
    /** Opens the result sheet unless another sheet is already open. */
    fun showResult() { if (sheet == Sheet.NONE) sheet = Sheet.RESULT }

    // Lobby input state.
    var code by mutableStateOf("")
    var joining by mutableStateOf(false)
    var joinError by mutableStateOf<String?>(null)

    /**
     * How a game gets started, supplied by whoever constructs this. Called with a non-empty [room]
     * for a real game, or an empty [room] + [rules] for a solo game against the bot.
     */
    fun onJoin(start: (room: String, rules: String) -> Unit) { onJoin = start }

    /** A real multiplayer game in [room]. */
    fun join(room: String) { onJoin?.invoke(room, "") }

    /** A solo game against the bot. */
    fun joinSolo() { onJoin?.invoke("", "normal") }

    /** Adds a bot to the game. */
    fun summonBot() { haptics.tick(); client.summonBot(scope) }
    /** Switches from the lobby to the table. */
    fun enterGame() { inGame = true }

    /** Resets UI state that no longer fits the new game state. */
    fun refresh(s: GameState?) {
        // A null state leaves all UI state as it is.
        if (s != null) {
            // A running game must not keep showing the result.
            if (!s.over && sheet == Sheet.RESULT) sheet = Sheet.NONE
            // Arming only means something in the swap phases, so any other phase drops the armed
            // card.
            if (armed != null && s.phase !in setOf("swapA", "swapB")) armed = null
        }
    }

    /** Feeds a new state to [moves]. */
    fun track(s: GameState?) { s?.let { moves.onState(it) } }

    /** One back press, deepest layer first: confirmation → armed card → sheet → (otherwise false). */
    fun onBack(): Boolean {
        // Order matters: the Cabo confirmation closes before the armed card, and the armed card
        // before RULES or LOG.
        when {
            confirmCabo -> { confirmCabo = false; return true }
            armed != null -> { armed = null; return true }
            sheet == Sheet.RULES || sheet == Sheet.LOG -> { sheet = Sheet.NONE; return true }
        }
        return false
    }

    /** What the view may react to as a tap — the same assumptions [onCard] acts on. */
    fun tappable(s: GameState, revealed: Map<Int, Int>, keepArmed: Boolean, powerArmed: Boolean, owner: Int, slot: Int): Boolean {
        // An owner or slot out of range is simply not tappable.
        val card = s.hands.getOrNull(owner)?.getOrNull(slot) ?: return false
        if (Turn.closable(s, revealed, card)) return true
        // Own cards also need Turn.freshInSetup for this slot; opponents' cards skip that check.
        if (owner == s.you) return Turn.canPickMine(s, keepArmed, powerArmed) && Turn.freshInSetup(s, slot)
        return Turn.canPickOpp(s, powerArmed)
    }

    fun onCard(s: GameState, revealed: Map<Int, Int>, owner: Int, slot: Int) {
        // Same lookup as tappable, so a tap on a slot that no longer exists is ignored.
        val card = s.hands.getOrNull(owner)?.getOrNull(slot) ?: return
        // A closable card is put back whatever the phase, so this runs before the phase dispatch.
        if (Turn.closable(s, revealed, card)) { haptics.tick(); client.putBack(scope); return }
        when (s.phase) {
            "setup" -> { haptics.tick(); client.look(scope, slot) }
            "decide" -> { haptics.tick(); client.swap(scope, slot) }
            // Swap phases only arm the card; tapping it again disarms, [commit] plays it.
            "swapA", "swapB" -> {
                haptics.tick()
                // Tapping a different card moves the arm to it.
                armed = if (armed == Ref(owner, slot)) null else Ref(owner, slot)
            }
            "mustSwap" -> { haptics.tick(); client.swap(scope, slot) }
            else -> { haptics.tick(); client.pick(scope, owner, slot) }
        }
    }

    fun commit() {
        // Cleared before sending, so a second commit without a new arm does nothing.
        val a = armed ?: return; armed = null; haptics.tick(); client.pick(scope, a.owner, a.slot)
    }
    /** Keep the drawn card. */
    fun keep() { haptics.tick(); client.armKeep() }
    fun discard() { haptics.tick(); client.discardPlain(scope) }
    /** Put the looked-at card back. */
    fun memo() { haptics.tick(); client.putBack(scope) }
    fun skip() { haptics.tick(); client.skip(scope) }
    fun ready() { haptics.tick(); client.ready(scope) }
    fun draw(source: String) { haptics.tick(); client.draw(scope, source) }
    /**
     * Closes the confirmation before the call is sent.
     */
    fun cabo() { haptics.tick(); confirmCabo = false; client.cabo(scope) }
    /** Arms the power without a tick. */
    fun armPowerNow() { client.armPower() }
    /**
     * In "decide" the power is used at once; in any other phase it is only armed, like armPowerNow
     * but with a tick.
     */
    fun power(s: GameState) { haptics.tick(); if (s.phase == "decide") client.usePowerFromDecide(scope) else client.armPower() }
}
