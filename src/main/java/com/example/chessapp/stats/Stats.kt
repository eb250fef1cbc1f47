package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences

/** Results against the AI and the last opened puzzle, kept in the "stats" preferences. */
object Stats {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("stats", Context.MODE_PRIVATE)
    }

    fun recordWinVsAi() = increment("wins_vs_ai")

    fun recordLossVsAi() = increment("losses_vs_ai")

    fun lastPuzzleId(): Int = prefs.getInt("last_puzzle_id", 1)

    fun setLastPuzzleId(id: Int) = prefs.edit().putInt("last_puzzle_id", id).apply()

    private fun increment(key: String) = prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
}
