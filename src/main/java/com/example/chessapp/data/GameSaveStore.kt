/*
 * Persists at most one SavedGame as a JSON string under key "game". Each save overwrites the
 * previous one, and clear removes it. Enums are written by name and read back with valueOf, so
 * renaming a constant makes existing saves unreadable, and load then returns null. init must be
 * called first, because prefs is lateinit.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import org.json.JSONArray
import org.json.JSONObject

/** An unfinished vs-AI game: its options, the moves played (UCI) and the clock times. */
data class SavedGame(
    val difficulty: AiDifficulty,
    val userColor: PieceColor,
    val timeControl: TimeControl,
    val moves: List<String>,
    val whiteMs: Long,
    val blackMs: Long
)

/** Keeps one saved game as JSON in SharedPreferences "game_save". */
object GameSaveStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("game_save", Context.MODE_PRIVATE)
    }

    fun save(game: SavedGame) {
        val json = JSONObject().apply {
            put("difficulty", game.difficulty.name)
            put("userColor", game.userColor.name)
            put("timeControl", game.timeControl.name)
            // Moves are kept in play order, the order in which they must be replayed.
            put("moves", JSONArray(game.moves))
            put("whiteMs", game.whiteMs)
            put("blackMs", game.blackMs)
        }
        prefs.edit().putString("game", json.toString()).apply()
    }

    /** The saved game, or null when there is none or it cannot be read. */
    fun load(): SavedGame? {
        val raw = prefs.getString("game", null) ?: return null
        return try {
            val o = JSONObject(raw)
            val moves = o.getJSONArray("moves")
            SavedGame(
                difficulty = AiDifficulty.valueOf(o.getString("difficulty")),
                userColor = PieceColor.valueOf(o.getString("userColor")),
                timeControl = TimeControl.valueOf(o.getString("timeControl")),
                moves = (0 until moves.length()).map { moves.getString(it) },
                whiteMs = o.getLong("whiteMs"),
                blackMs = o.getLong("blackMs")
            )
        } catch (_: Exception) {
            // A missing key, a malformed number or an unknown enum name all end up here. The
            // stored string is left in place until the next save or clear.
            null
        }
    }

    /**
     * apply writes in the background, so the removal is visible in prefs immediately but reaches
     * disk later.
     */
    fun clear() = prefs.edit().remove("game").apply()
}
