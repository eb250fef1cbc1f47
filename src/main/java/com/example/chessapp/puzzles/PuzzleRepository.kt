package com.example.chessapp.puzzles

import android.content.Context
import org.json.JSONArray

/** A position to solve; [solution] is in UCI, the solver's move first, then the reply, and so on. */
data class Puzzle(val id: Int, val fen: String, val solution: List<String>, val rating: Int, val title: String)

/** The puzzles of assets/puzzles.json, parsed once. */
object PuzzleRepository {
    private var cache: List<Puzzle>? = null

    fun byId(context: Context, id: Int): Puzzle? = all(context).firstOrNull { it.id == id }

    /** The puzzle after [current], wrapping to the first. */
    fun next(context: Context, current: Puzzle): Puzzle? {
        val list = all(context)
        return list.getOrNull(list.indexOfFirst { it.id == current.id } + 1) ?: list.firstOrNull()
    }

    private fun all(context: Context): List<Puzzle> = cache
        ?: parse(context.assets.open("puzzles.json").bufferedReader().use { it.readText() }).also { cache = it }

    internal fun parse(json: String): List<Puzzle> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val moves = o.getJSONArray("solution")
            Puzzle(o.getInt("id"), o.getString("fen"), (0 until moves.length()).map { moves.getString(it) },
                o.getInt("rating"), o.getString("title"))
        }
    }
}
