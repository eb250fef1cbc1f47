/*
 * Drives MainActivity under Robolectric the way a user would, by finding texts and tapping pixel
 * points inside the node tagged "board". A square name is turned into an index, then into a point
 * at the square's centre; the `flipped` flag mirrors that mapping. Tests set `flipped` right after
 * starting a game from black's side, before any tap or glyph lookup. Piece checks read the text of
 * whichever semantics node under the board covers that centre point. A few tests also reach past
 * the screen into GameViewModel and GameSaveStore to seed a game or inspect the clock.
 */
package com.example.chessapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.SavedGame
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.theme.highlightMove
import com.example.chessapp.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Vs-AI, same-device and continued games through MainActivity, played like a user: taps on texts and on board squares. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GameFlowTest {
    /**
     * Launches MainActivity before each test, and the helpers query and touch through this rule.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The board is shown from black's side. */
    private var flipped = false

    /**
     * Uses the unmerged tree, so texts nested inside merged buttons or rows are still found. The
     * wait fails the test after 30 s.
     */
    private fun waitText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for any node with the text, then clicks the node that both has the text and is
     * clickable. That clickable match must be unique.
     */
    private fun tapText(text: String) {
        waitText(text)
        rule.onNode(hasText(text) and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    /**
     * Index with a1 = 0 and h8 = 63. For example, "e4" gives ('4' - '1') * 8 + ('e' - 'a') = 3 * 8
     * + 4 = 28.
     */
    private fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

    /** Centre of square [name] in a board [w] pixels wide. */
    private fun at(name: String, w: Float): Offset {
        val file = sq(name) % 8
        val rank = sq(name) / 8
        // Unflipped, e2 (file 4, rank 1) sits at column 4, row 6. Flipped, it sits at column 3,
        // row 1, because black's side is drawn at the bottom.
        val col = if (flipped) 7 - file else file
        val row = if (flipped) rank else 7 - rank
        // Both axes are scaled by the width, so the board is treated as square. With w = 800, e2
        // unflipped lands at (450, 650).
        return Offset((col + 0.5f) * w / 8, (row + 0.5f) * w / 8)
    }

    private fun board() = rule.onNodeWithTag("board")

    private fun tap(name: String) {
        // Inside performTouchInput, `width` is the board node's width in pixels, so the offset is
        // relative to the board.
        board().performTouchInput { click(at(name, width.toFloat())) }
        rule.waitForIdle()
    }

    /** Plays UCI moves ("e2e4 e7e5") by tapping from- and to-squares. */
    private fun play(moves: String) = moves.split(" ").forEach { tap(it.take(2)); tap(it.drop(2)) }

    /** The piece glyph drawn on square [name], or null. */
    private fun glyphAt(name: String): String? {
        val b = board().fetchSemanticsNode().boundsInRoot
        // Turns the square centre into root coordinates so it can be compared with each child's
        // boundsInRoot.
        val p = b.topLeft + at(name, b.width)
        // Looks only at text-bearing nodes under the board, in the unmerged tree, and takes the
        // first text of the first node whose bounds contain the point. An empty square yields
        // null.
        return rule.onAllNodes(hasAnyAncestor(hasTestTag("board")) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
            .fetchSemanticsNodes().firstOrNull { it.boundsInRoot.contains(p) }?.config?.get(SemanticsProperties.Text)?.first()?.text
    }

    /** A pawn of [pawns] rank or a knight of [back] rank has left its start square. */
    private fun leftHome(pawns: Char, back: Char) =
        ("abcdefgh".map { "$it$pawns" } + "b$back" + "g$back").any { glyphAt(it) == null }

    /** The phone's Back button. */
    private fun pressBack() {
        // Dispatches Back on the UI thread through the activity's dispatcher, the same path the
        // system Back button takes.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Reads the activity-scoped GameViewModel. The clock counts as stopped both when no side is
     * active and when clockState is null.
     */
    private fun clockRunning() = ViewModelProvider(rule.activity)[GameViewModel::class.java].uiState.value.clockState?.active != null

    @Test
    fun startShowsTheMenu() {
        waitText("StrategiX")
        listOf("Быстрая игра", "Против компьютера", "Против игрока", "Задачи", "Друзья", "Аккаунт", "Настройки")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The first screen must not offer to continue a game.
        rule.onNodeWithText("Продолжить партию").assertDoesNotExist()
    }

    @Test
    fun quickPlayStartsARapidGameAsWhite() {
        tapText("Быстрая игра")
        waitText("Ваш ход")
        // Quick play seats the user as white, so the board is unflipped and the white king is on
        // e1.
        assertEquals("♔", glyphAt("e1"))
        assertEquals("♚", glyphAt("e8"))
        rule.onNodeWithText("Белые  10:00").assertExists()
        rule.onNodeWithText("Чёрные  10:00").assertExists()
    }

    @Test
    fun vsAiSetupAsBlackLetsTheAiMoveFirst() {
        tapText("Против компьютера")
        tapText("Лёгкий")
        tapText("Чёрные")
        tapText("5+0")
        tapText("Начать игру")
        // Set only after the game starts, because every later square lookup must use black's view.
        flipped = true
        waitText("Ваш ход")
        assertEquals("♚", glyphAt("e8"))
        assertEquals("♔", glyphAt("e1"))
        // One of white's pawns or knights has left home, which shows that the computer made
        // white's first move before the user's turn.
        assertTrue(leftHome('2', '1'))
        rule.onNodeWithText("Чёрные  05:00").assertExists()
    }

    @Test
    fun tapsMoveAPieceAndTheAiReplies() {
        tapText("Быстрая игра")
        waitText("Ваш ход")
        tap("e2")
        // Renders the whole window into a bitmap on the UI thread, so the move-target dots can be
        // checked by colour.
        val decor = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { decor.draw(Canvas(bmp)) }
        // Window bounds are used because the bitmap is in window coordinates, not root
        // coordinates.
        val b = board().fetchSemanticsNode().boundsInWindow
        val dot = { n: String -> (b.topLeft + at(n, b.width)).let { bmp.getPixel(it.x.toInt(), it.y.toInt()) } == highlightMove.toArgb() }
        // After selecting e2, the single and double pushes are marked and e5 is not.
        assertTrue(dot("e3") && dot("e4") && !dot("e5"))
        tap("e4")
        assertEquals("♙", glyphAt("e4"))
        assertNull(glyphAt("e2"))
        // The computer's reply is detected when any black pawn or knight leaves its start square.
        rule.waitUntil(30_000) { leftHome('7', '8') }
        waitText("Ваш ход")
    }

    @Test
    fun sameDeviceMatePromotionAndResignation() {
        tapText("Против игрока")
        tapText("На одном устройстве")
        tapText("Начать игру")
        // Fool's mate: f3, e5, g4, Qh4#.
        play("f2f3 e7e5 g2g4 d8h4")
        waitText("Мат! Победили Чёрные")
        tapText("Играть снова")
        waitText("Ход белых")
        // After "Play again", the board is back at the start position.
        assertEquals("♛", glyphAt("d8"))
        assertEquals("♙", glyphAt("g2"))
        // White's a-pawn captures its way to b7 and then takes the rook on a8, which opens the
        // promotion chooser.
        play("a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6 b7a8")
        waitText("Превращение пешки")
        rule.onNode(hasText("♘") and hasClickAction()).performClick()
        rule.waitForIdle()
        assertEquals("♘", glyphAt("a8"))
        // Black is to move after the promotion, so the resignation is black's and white is
        // declared the winner.
        tapText("Сдаться")
        waitText("Сдача. Победили Белые")
        tapText("В главное меню")
        waitText("Быстрая игра")
    }

    @Test
    fun anUnfinishedGameIsContinuedAfterARestart() {
        tapText("Быстрая игра")
        waitText("Ваш ход")
        play("e2e4")
        rule.waitUntil(30_000) { leftHome('7', '8') }
        waitText("Ваш ход")
        // Closes the rule's activity before a fresh launch, so continuing the game must come from
        // what was saved, not from the live screen.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            tapText("Продолжить партию")
            waitText("Ваш ход")
            assertEquals("♙", glyphAt("e4"))
            // The computer's reply to e4 survived the restart as well.
            assertTrue(leftHome('7', '8'))
        }
    }

    @Test
    fun sameDeviceGameFromBlacksSide() {
        tapText("Против игрока")
        tapText("На одном устройстве")
        tapText("Чёрные")
        tapText("3+2")
        tapText("Начать игру")
        // Black's side is drawn at the bottom, yet white still moves first, as "Ход белых" shows.
        flipped = true
        waitText("Ход белых")
        assertEquals("♚", glyphAt("e8"))
        rule.onNodeWithText("Белые  03:00").assertExists()
        // Both sides are played from this one device, alternating turns.
        play("e2e4")
        waitText("Ход чёрных")
        play("e7e5")
        waitText("Ход белых")
        assertEquals("♙", glyphAt("e4"))
        assertEquals("♟", glyphAt("e5"))
    }

    @Test
    fun systemBackInAGameLeavesForTheMenuAndStopsTheClock() {
        tapText("Против компьютера")
        // Starts with the setup's default choices.
        tapText("Начать игру")
        waitText("Ваш ход")
        play("d2d4")
        pressBack()
        waitText("Быстрая игра")
        // Back leads to the main menu and skips the setup screen.
        rule.onNodeWithText("Начать игру").assertDoesNotExist()
        assertFalse(clockRunning())
    }

    @Test
    fun theComputersReplyInAContinuedGameLeavesTheClockStopped() {
        // Seeds a saved game after 1. e4 with 180 000 ms (3:00) on each clock, so the computer,
        // playing black, is to move.
        GameSaveStore.save(SavedGame(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.BLITZ_3_2, listOf("e2e4"), 180_000, 180_000))
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var vm: GameViewModel? = null
            // onActivity runs on the main thread and captures the activity's GameViewModel for
            // direct state checks.
            scenario.onActivity { vm = ViewModelProvider(it)[GameViewModel::class.java] }
            // The computer replies while the user is still in the menu: the user's clock waits for a touch
            rule.waitUntil(30_000) { vm!!.uiState.value.board.sideToMove == PieceColor.WHITE }
            // Lets the state update that followed the reply settle before the clock is inspected.
            rule.waitForIdle()
            assertNull(vm!!.uiState.value.clockState!!.active)
            tapText("Продолжить партию")
            waitText("Ваш ход")
            // White still shows 3:00, because the clock did not run while the menu was shown.
            rule.onNodeWithText("Белые  03:00").assertExists()
        }
    }

    @Test
    fun continueIsOfferedAfterVisitingPuzzles() {
        tapText("Быстрая игра")
        waitText("Ваш ход")
        play("e2e4")
        rule.waitUntil(30_000) { leftHome('7', '8') }
        waitText("Ваш ход")
        pressBack()
        // Opens the puzzles screen between leaving the game and continuing it.
        tapText("Задачи")
        waitText("Старт")
        pressBack()
        tapText("Продолжить партию")
        waitText("Ваш ход")
        assertEquals("♙", glyphAt("e4"))
        assertTrue(leftHome('7', '8'))
    }
}
