/*
 * Plays one seat against the server and turns its answers into observable state for the view. join
 * makes the first call, keeps the returned token and starts a poll of "state" every 400 ms; each
 * move is then fired on an IO coroutine. Every call after join goes through exchange, whose mutex
 * makes the poll and the moves apply their answers one at a time. show parses each answer into
 * state, revealed and the connection flag. The keep and power flags are set only here, by armKeep
 * and armPower, and show clears them when the phase or turn changes.
 */
package de.zenlavia.cabo.core

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Plays one seat at the game server over HTTP: each call is `GET server/<move>?token=…&…`, and
 * every answer is this player's view, `{"state": …, "revealed": {card id: value}}`, or `{"error": …}`.
 */
class GameClient(context: Context, private val server: String) {
    private val prefs = context.getSharedPreferences("cabo", Context.MODE_PRIVATE)
    /**
     * Shared by the poll loop and every move, so no two answers are shown at once.
     */
    private val lock = Mutex()
    private var token = ""

    private val mutableState = MutableStateFlow<GameState?>(null)
    private val mutableRevealed = MutableStateFlow<Map<Int, Int>>(emptyMap())
    private val mutableKeep = MutableStateFlow(false)
    private val mutablePower = MutableStateFlow(false)
    /**
     * Starts true. An IOException in exchange clears it, and the next answer shown sets it again.
     */
    private val mutableConnected = MutableStateFlow(true)
    val state: StateFlow<GameState?> = mutableState
    /** Values the server showed to this player alone, until the card is put back. */
    val revealed: StateFlow<Map<Int, Int>> = mutableRevealed
    val keepArmed: StateFlow<Boolean> = mutableKeep
    val powerArmed: StateFlow<Boolean> = mutablePower
    val connected: StateFlow<Boolean> = mutableConnected

    /** The room last joined, kept across starts. */
    val savedRoom: String? get() = prefs.getString("room", null)

    /**
     * Takes a seat: in room [room], else with empty [rules] in a quick game, else against the
     * computer. Throws with the message to show where that fails; then keeps [state] current
     * while [scope] lives.
     */
    suspend fun join(scope: CoroutineScope, room: String, name: String, rules: String) {
        val answer = withContext(Dispatchers.IO) {
            try {
                call("join", "room" to room, "name" to name, "rules" to rules)
            } catch (e: IOException) {
                // Only network failures get this message. A refused join leaves call as an
                // IllegalStateException that carries the server's own error text.
                throw IOException("Server nicht erreichbar", e)
            }
        }
        // Set before the poll starts, because exchange sends it with every call.
        token = answer.getString("token")
        show(answer)
        // Stores the room from the server's state rather than the argument, so an empty room
        // argument still saves the room actually joined.
        prefs.edit().putString("room", state.value?.room).apply()
        // Runs until scope is cancelled. A failed poll only clears connected, and the loop tries
        // again 400 ms later. Each call to join starts another loop.
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(400)
                exchange("state")
            }
        }
    }

    fun draw(scope: CoroutineScope, from: String) = send(scope, "draw", "from" to from)
    fun swap(scope: CoroutineScope, slot: Int) = send(scope, "swap", "slot" to slot)
    fun discardPlain(scope: CoroutineScope) = send(scope, "discard")
    fun usePowerFromDecide(scope: CoroutineScope) = send(scope, "power")
    fun pick(scope: CoroutineScope, owner: Int, slot: Int) = send(scope, "pick", "owner" to owner, "slot" to slot)
    fun look(scope: CoroutineScope, slot: Int) = send(scope, "look", "slot" to slot)
    fun putBack(scope: CoroutineScope) = send(scope, "putBack")
    fun skip(scope: CoroutineScope) = send(scope, "skip")
    fun cabo(scope: CoroutineScope) = send(scope, "cabo")
    fun ready(scope: CoroutineScope) = send(scope, "ready")
    fun summonBot(scope: CoroutineScope) = send(scope, "bot")

    /** Arms keeping the drawn card: the next tap on an own slot swaps it in. */
    fun armKeep() { mutableKeep.value = true }
    fun armPower() { mutablePower.value = true }

    /**
     * Returns at once. The result shows only through state, and a refused move leaves no trace.
     */
    private fun send(scope: CoroutineScope, move: String, vararg args: Pair<String, Any>) {
        scope.launch(Dispatchers.IO) { exchange(move, *args) }
    }

    /** One call at a time, so the answers show in the order the server gave them. */
    private suspend fun exchange(move: String, vararg args: Pair<String, Any>) = lock.withLock {
        try {
            show(call(move, "token" to token, *args))
        } catch (e: IOException) {
            mutableConnected.value = false
        } catch (e: IllegalStateException) {
            // A refused move changes nothing.
        }
    }

    private fun call(move: String, vararg args: Pair<String, Any>): JSONObject {
        // Values go through their string form and are URL-encoded as UTF-8, while keys are used as
        // they are; for example, a name "A B" goes out as name=A+B.
        val query = args.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode("$v", "UTF-8") }
        val c = URL("$server/$move?$query").openConnection() as HttpURLConnection
        // A connect over 3 s or a read over 5 s throws a SocketTimeoutException, which exchange
        // counts as a lost connection.
        c.connectTimeout = 3000
        c.readTimeout = 5000
        // Reads the whole body as one JSON object. On an HTTP error status, inputStream throws an
        // IOException.
        val answer = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        // A non-empty error field becomes an IllegalStateException, which exchange swallows and
        // join lets through.
        answer.optString("error").takeIf { it.isNotEmpty() }?.let { throw IllegalStateException(it) }
        return answer
    }

    private fun show(answer: JSONObject) {
        val s = GameState.parse(answer.getJSONObject("state"))
        val old = mutableState.value
        // An armed choice lasts only as long as its phase.
        if (old == null || old.phase != s.phase || old.turn != s.turn) {
            // After armKeep, a poll that still reports decide on the same turn leaves the flag
            // set.
            mutableKeep.value = false
            mutablePower.value = false
        }
        val r = answer.getJSONObject("revealed")
        // Replaced wholesale with each answer. Keys arrive as card-id strings, so {"12": 9}
        // becomes 12 to 9.
        mutableRevealed.value = r.keys().asSequence().associate { it.toInt() to r.getInt(it) }
        mutableState.value = s
        mutableConnected.value = true
    }
}

/** The card images the server serves, keyed "0"–"13" by value and "back". */
class CardArt(private val server: String) {
    private val loaded = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val images: StateFlow<Map<String, ImageBitmap>> = loaded

    /** An image that can't be had leaves its card's plain face. */
    suspend fun loadAll() = withContext(Dispatchers.IO) {
        // Fetches each of the keys "0" to "13" and "back" on its own. One that fails to download
        // or decode is dropped, and the map is published once, after all have been tried.
        loaded.value = ((0..13).map { "$it" } + "back").mapNotNull { key ->
            runCatching { key to BitmapFactory.decodeStream(URL("$server/art/$key.png").openStream()).asImageBitmap() }.getOrNull()
        }.toMap()
    }
}
