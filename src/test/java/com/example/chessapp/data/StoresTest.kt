/*
 * Checks the Robolectric-backed stores: ProfileStore's Elo update and its persistence across init,
 * and GameSaveStore's save, reload and clear.
 */
package com.example.chessapp.data

import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun eloMovesByExpectedScore() {
        ProfileStore.init(context)
        // With the profile at 1200 and an equal opponent the expected score is 0.5, so a win adds
        // 32 × 0.5 = 16.
        assertEquals(1216, ProfileStore.applyEloDelta(1200, 1.0))
        // A loss to a much weaker player costs nearly the whole K: 1216 - 32 * 0.916 = 1186.7
        assertEquals(1187, ProfileStore.applyEloDelta(800, 0.0))
        // The update is written to the stored profile, not only returned.
        assertEquals(1187, ProfileStore.get().elo)
    }

    @Test
    fun profileIsKeptAcrossInit() {
        ProfileStore.init(context)
        assertEquals("Игрок", ProfileStore.get().name)
        val id = ProfileStore.userId()
        ProfileStore.setName("Анна")
        ProfileStore.setStartingElo(1800)
        ProfileStore.setAvatar("aGk=")
        ProfileStore.resetAvatarToDefault()
        // Calling init again reloads from storage, so the equality below proves what was
        // persisted.
        ProfileStore.init(context)
        // Resetting the avatar leaves both image fields null.
        assertEquals(Profile(id, "Анна", null, null, 1800, true), ProfileStore.get())
    }

    @Test
    fun savedGameRestoredThenCleared() {
        val game = SavedGame(AiDifficulty.HARD, PieceColor.BLACK, TimeControl.BLITZ_5_0, listOf("e2e4", "e7e5"), 290_000L, 300_000L)
        GameSaveStore.init(context)
        // With nothing saved yet, load gives null.
        assertNull(GameSaveStore.load())
        GameSaveStore.save(game)
        GameSaveStore.init(context)
        assertEquals(game, GameSaveStore.load())
        GameSaveStore.clear()
        assertNull(GameSaveStore.load())
    }
}
