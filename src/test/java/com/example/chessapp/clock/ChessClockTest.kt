/*
 * Runs ChessClock inside each test's runBlocking scope and reads its state flow. A timed control
 * must hand the turn over on a move, credit the mover, and flag the side whose time runs out.
 * NO_LIMIT must never flag.
 */
package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessClockTest {
    @Test
    fun flagsTheSideToMoveAndAddsIncrement() = runBlocking {
        val clock = ChessClock(TimeControl.BLITZ_3_2, this, 5_000, 300)
        clock.start(PieceColor.WHITE)
        clock.moveMade(PieceColor.WHITE)
        assertEquals(PieceColor.BLACK, clock.state.value.active)
        assertTrue(clock.state.value.whiteMs > 6_900)
        // Suspends until a state with a flag appears; withTimeout fails the test after 3 seconds.
        val flagged = withTimeout(3_000) { clock.state.first { it.flagged != null } }
        assertEquals(PieceColor.BLACK, flagged.flagged)
        assertEquals(0L, flagged.blackMs)
        assertNull(flagged.active)
    }

    @Test
    fun noLimitNeverFlags() = runBlocking {
        val clock = ChessClock(TimeControl.NO_LIMIT, this)
        clock.start(PieceColor.WHITE)
        delay(300)
        clock.moveMade(PieceColor.WHITE)
        delay(200)
        assertNull(clock.state.value.flagged)
        clock.stop()
    }
}
