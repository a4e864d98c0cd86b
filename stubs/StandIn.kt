/*
 * Stand-in for the game's server, which is not rebuilt here: a plain in-memory server on 127.0.0.1
 * that lets the app run on this machine. Rooms of two seats, quick-game pairing, a computer seat
 * that plays the simplest legal moves, the game by the rules text, the card art in stubs/art and
 * a placeholder update package. Speaks what GameClient, CardArt and Updater call.
 * Settings: -Dcabo.seed (fixes the deck), -Dcabo.newest (newest app version, default 1).
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Values by card id: two 0s, four each of 1–12, two 13s. */
private val VALUES = listOf(0, 0) + (1..12).flatMap { v -> List(4) { v } } + listOf(13, 13)
private const val CODES = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

class StandIn(
    port: Int = 0,
    private val seed: Long? = System.getProperty("cabo.seed")?.toLong(),
    var newest: Long = System.getProperty("cabo.newest")?.toLong() ?: 1,
) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val rooms = mutableMapOf<String, Room>()
    private val seats = mutableMapOf<String, Pair<Room, Int>>()
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        // One thread serves every call, so the game needs no locks.
        http.createContext("/") { ex ->
            val path = ex.requestURI.path.trim('/')
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val file = when {
                path.startsWith("art/") -> File("stubs/$path")
                path == "update/phone.apk" -> File("stubs/phone.apk")
                else -> null
            }
            val body = if (file != null) file.takeIf { it.isFile }?.readBytes() else try {
                answer(path, q).toString().toByteArray()
            } catch (e: IllegalStateException) {
                JSONObject().put("error", e.message).toString().toByteArray()
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(path: String, q: Map<String, String>): JSONObject {
        if (path == "update") return JSONObject().put("version", if (q["app"] == "phone") newest else 0)
        if (path == "join") return join(q["room"].orEmpty().uppercase(), q["name"].orEmpty(), q["rules"].orEmpty())
        val (room, p) = seats[q["token"]] ?: error("Unbekannter Platz.")
        room.seen[p] = System.currentTimeMillis()
        with(room) {
            when (path) {
                "state" -> Unit
                "look" -> look(p, q.getValue("slot").toInt())
                "putBack" -> putBack(p)
                "draw" -> draw(p, q.getValue("from"))
                "swap" -> swap(p, q.getValue("slot").toInt())
                "discard" -> discard(p)
                "power" -> power(p)
                "pick" -> pick(p, q.getValue("owner").toInt(), q.getValue("slot").toInt())
                "skip" -> skip(p)
                "cabo" -> cabo(p)
                "ready" -> ready(p)
                "bot" -> { check(waiting) { "Der Tisch ist voll." }; seat("Rechner", true) }
                else -> error("Unbekannter Zug.")
            }
        }
        return room.view(p)
    }

    private fun join(code: String, name: String, rules: String): JSONObject {
        val room = when {
            code.isNotEmpty() -> (rooms[code] ?: error("Raum $code gibt es nicht.")).also { check(it.waiting) { "Raum $code ist voll." } }
            rules.isEmpty() -> rooms.values.firstOrNull { it.quick && it.waiting } ?: Room(true)
            else -> Room(false)
        }
        val p = room.seat(name, false)
        if (rules.isNotEmpty()) room.seat("Rechner", true)
        val token = UUID.randomUUID().toString()
        seats[token] = room to p
        room.seen[p] = System.currentTimeMillis()
        return room.view(p).put("token", token)
    }

    private inner class Room(val quick: Boolean) {
        val code = generateSequence { (1..4).map { CODES.random() }.joinToString("") }.first { it !in rooms }
        val rnd = seed?.let { Random(it) } ?: Random.Default
        val names = mutableListOf<String>()
        var bot = -1
        val seen = LongArray(2)
        var round = 0
        var hands = listOf(mutableListOf<Int>(), mutableListOf())
        var deck = mutableListOf<Int>()
        val discard = mutableListOf<Int>()
        var phase = "setup"
        var turn = 0
        var drawn: Int? = null
        var drawnFrom = ""
        var cabo = -1
        var winner = -1
        var over = false
        var lookingAt: Pair<Int, Int>? = null
        var swapFrom = 0
        val log = mutableListOf<String>()
        val looked = IntArray(2)
        val memorized = BooleanArray(2)
        var totals = IntArray(2)
        var roundPts = IntArray(2)
        val ready = BooleanArray(2)
        val revealed = listOf(mutableSetOf<Int>(), mutableSetOf())
        val waiting get() = names.size < 2

        init {
            rooms[code] = this
            deal()
        }

        fun seat(name: String, computer: Boolean): Int {
            names += name.ifBlank { "Spieler ${names.size + 1}" }
            val p = names.size - 1
            log += "${names[p]} setzt sich an den Tisch."
            if (computer) { bot = p; botSetup() }
            return p
        }

        fun deal() {
            round++
            deck = VALUES.indices.shuffled(rnd).toMutableList()
            hands = List(2) { MutableList(4) { deck.removeLast() } }
            discard.clear(); discard += deck.removeLast()
            phase = "setup"; turn = (round - 1) % 2; drawn = null; cabo = -1; over = false; lookingAt = null
            looked.fill(0); memorized.fill(false); ready.fill(false); revealed.forEach { it.clear() }
            log += "Runde $round beginnt."
            botSetup()
        }

        fun botSetup() { if (bot >= 0) { looked[bot] = 2; memorized[bot] = true } }

        fun mine(p: Int, vararg phases: String) =
            check(!waiting && !over && turn == p && phase in phases) { "Das geht gerade nicht." }

        fun look(p: Int, slot: Int) {
            val id = hands[p][slot]
            check(!waiting && phase == "setup" && looked[p] < 2 && !memorized[p] && id !in revealed[p]) { "Das geht gerade nicht." }
            revealed[p] += id; looked[p]++
        }

        fun putBack(p: Int) {
            if (phase == "setup") {
                check(looked[p] >= 2 && !memorized[p]) { "Sieh dir erst zwei Karten an." }
                revealed[p].clear(); memorized[p] = true
                if (memorized.all { it }) { phase = "draw"; botTurn() }
            } else {
                mine(p, "looking")
                revealed[p].clear(); endTurn()
            }
        }

        fun draw(p: Int, from: String) {
            mine(p, "draw")
            if (from == "discard") {
                check(discard.isNotEmpty()) { "Die Ablage ist leer." }
                drawn = discard.removeLast(); phase = "mustSwap"
                log += "${names[p]} nimmt die ${VALUES[drawn!!]} von der Ablage."
            } else {
                drawn = deck.removeLast(); phase = "decide"
                log += "${names[p]} zieht vom Stapel."
            }
            drawnFrom = from
        }

        fun swap(p: Int, slot: Int) {
            mine(p, "decide", "mustSwap")
            val old = hands[p][slot]
            hands[p][slot] = drawn!!; discard += old; drawn = null
            log += "${names[p]} tauscht Karte ${slot + 1} und legt die ${VALUES[old]} ab."
            endTurn()
        }

        fun discard(p: Int) {
            mine(p, "decide")
            discard += drawn!!; log += "${names[p]} legt die ${VALUES[drawn!!]} ab."; drawn = null
            endTurn()
        }

        fun power(p: Int) {
            mine(p, "decide")
            val next = when (VALUES[drawn!!]) { 7, 8 -> "peek"; 9, 10 -> "spy"; 11, 12 -> "swapA"; else -> error("Diese Karte kann nichts.") }
            discard += drawn!!; drawn = null; phase = next
            log += "${names[p]} nutzt ${if (next == "swapA") "SWAP" else next.uppercase()}."
        }

        fun pick(p: Int, owner: Int, slot: Int) {
            when (phase) {
                "peek", "spy" -> {
                    mine(p, phase)
                    check((owner == p) == (phase == "peek")) { "Diese Karte nicht." }
                    lookingAt = owner to slot; revealed[p] += hands[owner][slot]; phase = "looking"
                }
                "swapA" -> { mine(p, phase); check(owner == p) { "Zuerst die eigene Karte." }; swapFrom = slot; phase = "swapB" }
                "swapB" -> {
                    mine(p, phase); check(owner != p) { "Jetzt die fremde Karte." }
                    val own = hands[p][swapFrom]
                    hands[p][swapFrom] = hands[owner][slot]; hands[owner][slot] = own
                    log += "${names[p]} tauscht Karte ${swapFrom + 1} blind gegen Karte ${slot + 1}."
                    endTurn()
                }
                else -> error("Das geht gerade nicht.")
            }
        }

        fun skip(p: Int) { mine(p, "peek", "spy", "swapA", "swapB"); log += "${names[p]} verzichtet auf die Fähigkeit."; endTurn() }

        fun cabo(p: Int) {
            mine(p, "draw"); check(cabo < 0) { "Cabo ist schon gerufen." }
            cabo = p; log += "${names[p]} ruft CABO!"
            endTurn()
        }

        fun ready(p: Int) {
            check(over) { "Die Runde läuft noch." }
            ready[p] = true
            if (bot >= 0) ready[bot] = true
            if (ready.all { it }) {
                if (phase == "matchEnd") { totals = IntArray(2); round = 0 }
                deal()
            }
        }

        /** Passes the turn on; the round ends when the caller of Cabo would play again or the deck is out. */
        fun endTurn() {
            lookingAt = null; drawn = null; drawnFrom = ""; phase = "draw"
            turn = 1 - turn
            if (turn == cabo || deck.isEmpty()) endRound() else botTurn()
        }

        /** The computer draws from the deck and puts the card down. */
        fun botTurn() {
            if (turn != bot || phase != "draw" || over) return
            draw(bot, "deck"); discard(bot)
        }

        fun endRound() {
            val sums = hands.map { h -> h.sumOf { VALUES[it] } }
            roundPts = IntArray(2) { p ->
                when {
                    cabo < 0 -> sums[p]
                    sums[cabo] < sums[1 - cabo] -> if (p == cabo) 0 else sums[p]
                    else -> if (p == cabo) sums[p] + 10 else 0
                }
            }
            totals = IntArray(2) { totals[it] + roundPts[it] }
            over = true; revealed.forEach { it.clear() }
            phase = if (totals.any { it >= 100 }) "matchEnd" else "roundEnd"
            winner = if (totals[0] == totals[1]) -1 else if (totals[0] < totals[1]) 0 else 1
            log += "Runde $round: ${names[0]} ${roundPts[0]}, ${names[1]} ${roundPts[1]}."
        }

        fun card(id: Int, p: Int, shown: Boolean = false) =
            JSONObject().put("id", id).put("value", if (shown || over || id in revealed[p]) VALUES[id] else null)

        /** What seat [p] sees: values only where the rules show them to [p]. */
        fun view(p: Int) = JSONObject().put(
            "state", JSONObject()
                .put("room", code).put("round", round).put("you", p).put("turn", turn).put("phase", phase)
                .put("over", over).put("waiting", waiting)
                .put("hands", JSONArray(hands.map { h -> JSONArray(h.map { card(it, p) }) }))
                .put("deckCount", deck.size).put("discardTop", discard.lastOrNull()?.let { card(it, p, true) })
                .put("drawn", drawn?.let { card(it, p, turn == p || drawnFrom == "discard") }).put("drawnFrom", drawnFrom)
                .put("names", JSONArray(names))
                .put("online", JSONArray(names.indices.map { it == bot || System.currentTimeMillis() - seen[it] < 3000 }))
                .put("totals", JSONArray(totals.toList())).put("roundPts", JSONArray(roundPts.toList()))
                .put("ready", JSONArray(ready.toList())).put("cabo", cabo).put("winner", winner)
                .put("log", JSONArray(log))
                .put("lookingAt", lookingAt?.let { JSONObject().put("owner", it.first).put("slot", it.second) })
                .put("looked", JSONArray(looked.toList())).put("memorized", JSONArray(memorized.toList())),
        ).put("revealed", JSONObject().apply { revealed[p].forEach { put("$it", VALUES[it]) } })
    }
}

/** Runs the stand-in alone: `main [port]`. */
fun main(args: Array<String>) {
    println("Stand-in server at " + StandIn(args.firstOrNull()?.toInt() ?: 8080).url)
}
