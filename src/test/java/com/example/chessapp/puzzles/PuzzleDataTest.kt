/*
 * Parses the bundled puzzle asset from the source tree and replays each solution on the engine.
 * Ids must run 1..n in file order, every UCI move must be legal, and puzzles titled with the "Мат"
 * prefix must end in checkmate.
 */
package com.example.chessapp.puzzles

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Game
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PuzzleDataTest {
    @Test
    fun everySolutionIsLegalAndMates() {
        val puzzles = PuzzleRepository.parse(File("src/main/assets/puzzles.json").readText())
        assertEquals((1..puzzles.size).toList(), puzzles.map { it.id })
        for (p in puzzles) {
            val game = Game(Board.fromFen(p.fen))
            // The `!!` fails the test on a move string that Move.fromUci cannot parse.
            p.solution.forEach { assertTrue("${p.id} $it", game.play(Move.fromUci(it)!!)) }
            if (p.title.startsWith("Мат")) assertEquals("${p.id}", GameStatus.CHECKMATE, game.status())
        }
    }
}
