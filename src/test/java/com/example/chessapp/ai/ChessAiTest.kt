package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random.Random reads android.os.Build when android-all is on the class path,
// which outside the sandbox breaks the Robolectric tests that run after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
class ChessAiTest {
    @Test
    fun takesMateInOneAndReturnsNullWithoutMoves() {
        val board = Board.fromFen("6k1/5ppp/8/3n4/8/2N5/8/R5K1 w - - 0 1")
        for (d in AiDifficulty.entries) assertEquals(d.name, "a1a8", ChessAi.bestMove(board, d)?.toUci())
        assertNull(ChessAi.bestMove(Board.fromFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"), AiDifficulty.EXPERT))
    }
}
