/*
 * Robolectric tests that reach the puzzles, settings, account, friends and chat screens from
 * MainActivity's menu. Each test seeds its data straight into the stores first (Stats,
 * FriendsStore, PresenceTracker, AppDatabase), then drives the screens by text and checks both
 * what is shown and what the stores hold afterwards. A rule chain clears the AppDatabase singleton
 * by reflection before the compose rule starts the activity, so each test begins with an empty
 * database. Board squares are tapped by index on the unflipped board, and hint colours are checked
 * by rendering the window into a bitmap.
 */
package com.example.chessapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.chat.ChatRepository
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.stats.Stats
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.DeliveryState
import com.example.chessapp.ui.theme.highlightHint
import java.io.File
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MenuScreensFlowTest {
    /**
     * This is not a rule on its own; it runs inside `rules`, so the database reset comes first.
     */
    private val ui = createAndroidComposeRule<MainActivity>()

    /** AppDatabase is a process singleton: dropped before the activity starts, so each test has its own. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The reset happens while the statement is built, and the base is returned unwrapped. That
        // puts the reset ahead of the activity rule's evaluation.
        base
    }).around(ui)

    /**
     * Requires exactly one node with the text.
     */
    private fun tap(text: String) = ui.onNodeWithText(text).performClick()

    /**
     * Scrolls the menu entry into view first, because the entry may lie below the visible area.
     */
    private fun menu(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()

    private fun shown(text: String) = ui.onNodeWithText(text).assertExists()

    /** Taps a square (rank * 8 + file, a1 = 0) of the unflipped board. */
    private fun square(sq: Int) = ui.onNodeWithTag("board").performTouchInput {
        val side = width / 8f
        // Index 56 (a8) is file 0, rank 7, which is the top-left cell: (0.5 * side, 0.5 * side).
        click(Offset((sq % 8 + 0.5f) * side, (7 - sq / 8 + 0.5f) * side))
    }

    @Test
    fun unknownLastPuzzleOpensTheFirstWhichIsSolvedByTaps() {
        // The id is unknown, so the screen falls back to the first puzzle, rated 600.
        Stats.setLastPuzzleId(999)
        menu("Задачи")
        shown("Мат в 1 ход")
        shown("Рейтинг: 600")
        tap("Старт")
        square(0)
        square(8) // Ra1-a2: legal, not the solution
        shown("Неверный ход, попробуйте ещё")
        val board = ui.onNodeWithTag("board").fetchSemanticsNode().boundsInRoot
        val rook = ui.onNodeWithText("♖").fetchSemanticsNode().boundsInRoot.center
        // The wrong move was refused: the rook's glyph is still in the bottom-left eighth of the
        // board, on a1.
        assertTrue(rook.x < board.left + board.width / 8 && rook.y > board.bottom - board.height / 8)

        tap("Подсказка")
        ui.waitForIdle()
        val decor = ui.activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        ui.runOnUiThread { decor.draw(Canvas(shot)) }
        val a1 = ui.onNodeWithTag("board").fetchSemanticsNode().boundsInWindow
        // Samples a pixel 3 px in from the left and 4 px up from the bottom, inside a1 but away
        // from its glyph, and expects the hint colour there.
        assertEquals(highlightHint.toArgb(), shot.getPixel(a1.left.toInt() + 3, a1.bottom.toInt() - 4)) // the hint: a1
        tap("Показать решение")
        shown("Решение: a1a8")
        tap("Заново")
        // Restarting the puzzle hides the revealed solution.
        ui.onNodeWithText("Решение: a1a8").assertDoesNotExist()
        square(0)
        // a1 to a8 is the solution shown above.
        square(56)
        shown("Задача решена!")

        tap("Следующая задача")
        shown("Рейтинг: 700")
        shown("Мат в 1 ход")
        shown("Нажмите «Старт», чтобы начать")
        // Moving to the next puzzle stores its id (2) as the last puzzle.
        assertEquals(2, Stats.lastPuzzleId())
    }

    @Test
    fun settingsShowVersionOpenRepositoryAndKeepSwitches() {
        menu("Настройки")
        shown("Версия 1.0")
        tap("github.com/example-dev/fortune")
        // Robolectric records the started intent instead of opening a browser.
        val link = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://github.com/example-dev/fortune", link.dataString)
        // Switches are taken in screen order: first music, then sound effects.
        val switches = ui.onAllNodes(isToggleable())
        switches[0].performClick()
        // Either status text is accepted after music is switched on.
        ui.onNode(hasText("Подключение к радио…") or hasText("Радио недоступно")).assertExists()
        assertTrue(SoundManager.musicEnabled)
        switches[1].performClick()
        assertFalse(SoundManager.sfxEnabled)
    }

    @Test
    fun accountNameLevelAndPicturesFromTheGallery() {
        menu("Аккаунт")
        val save = ui.onNodeWithText("✓")
        save.assertIsNotEnabled() // the unchanged name
        ui.onNode(hasSetTextAction()).performTextReplacement("  ")
        // A whitespace-only name still keeps save disabled.
        save.assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("Анна")
        save.performClick()
        ui.onNodeWithContentDescription("Назад").performClick()
        menu("Аккаунт")
        // Leaving and reopening the screen shows the saved name, so it was stored and not just
        // kept in the field.
        ui.onNode(hasSetTextAction()).assert(hasText("Анна"))

        tap("Выбрать начальный уровень")
        tap("Профи")
        shown("1800")
        // The level chooser disappears once a level is picked.
        ui.onNodeWithText("Выбрать начальный уровень").assertDoesNotExist()

        val png = File(ui.activity.cacheDir, "pick.png")
        // An 8 × 8 PNG in the cache directory serves as the picked picture.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it) }
        // The banner (background) and the avatar circle: clickable, no role, no text
        val pictures = ui.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and !hasSetTextAction())
        fun pick(index: Int, x: Float) {
            // Clicks at a horizontal fraction `x` of the node, at half its height.
            pictures[index].performTouchInput { click(percentOffset(x, 0.5f)) }
            // Takes the picker request that the click just started for a result.
            val request = shadowOf(ui.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Answered by request code: the two pickers' intents are equal
            ui.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            // The reset button appears once a picture has been stored.
            ui.waitUntil(10_000) { ui.onAllNodes(hasText("Сбросить аватар и фон")).fetchSemanticsNodes().isNotEmpty() }
        }
        // Index 1 is the avatar circle. Its centre is picked, and that fills avatarBase64.
        pick(1, 0.5f)
        assertNotNull(ProfileStore.get().avatarBase64)
        tap("Сбросить аватар и фон")
        // Resetting removes the button along with the stored avatar.
        ui.onNodeWithText("Сбросить аватар и фон").assertDoesNotExist()
        assertNull(ProfileStore.get().avatarBase64)
        pick(0, 0.05f) // beside the avatar
        assertNotNull(ProfileStore.get().backgroundBase64)
    }

    @Test
    fun friendsListShowsEloDateAndPresenceThenOpensChat() {
        val played = 1_700_000_000_000L
        // Formats dates with the default short date format, so the expected texts match whatever
        // the screen renders under the test locale.
        fun date(ms: Long) = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(ms))
        FriendsStore.upsert(FriendEntry("anna", "Анна", null, null, 1500, played))
        // Ten friends played 1 to 10 ms before Анна, so they sort after her and push Борис further
        // down the list.
        repeat(10) { FriendsStore.upsert(FriendEntry("f$it", "Друг $it", null, null, 1200, played - it - 1)) }
        FriendsStore.upsert(FriendEntry("boris", "Борис", null, null, 900, 1L)) // the oldest: last, below the edge
        // Анна is marked as seen now, so she shows as online.
        PresenceTracker(ui.activity).markSeen("anna")
        menu("Друзья")
        // A single node must carry the name, the Elo and date line, and the presence line
        // together.
        ui.onNode(hasText("Анна") and hasText("Эло 1500 · ${date(played)}") and hasText("🟢 В сети")).assertExists()
        // Борис was never seen, so his last activity shows a dash. He has to be scrolled to before
        // he can be opened.
        ui.onNode(hasText("Борис") and hasText("Эло 900 · ${date(1L)}") and hasText("⚪ Последняя активность: —"))
            .performScrollTo().performClick()
        shown("Эло: 900")
        shown("Последняя партия: ${date(1L)}")
        tap("Написать")
        shown("Борис")
        // Writing to Борис opens an empty conversation under his name.
        shown("Сообщений пока нет")
    }

    @Test
    fun chatMarksIncomingReadAndSendsPending() {
        FriendsStore.upsert(FriendEntry("anna", "Анна", null, null, 1500, 1L))
        // Uses the same conversation id the chat screen uses for "anna", so the inserted changes
        // land in that chat.
        val conversation = ChatRepository(ui.activity).conversationIdWith("anna")
        val db = AppDatabase.get(ui.activity)
        // Stored as SyncEngine stores a change addressed to this user
        fun incoming(text: String) = db.insertChange(Change.create("devAnna", "anna", ChangeType.CHAT_MESSAGE,
            JSONObject().put("text", text).toString(), 1L, ProfileStore.userId(), conversation), true)
        repeat(20) { incoming("№$it") } // a long conversation: the input row stays on screen
        // Separates the last insert in time from the twenty before it, so that it is ordered as
        // the newest.
        Thread.sleep(2)
        incoming("Привет!") // the newest: shown, the list scrolls to it
        menu("Друзья")
        tap("Анна")
        tap("Написать")
        shown("Привет!")
        ui.onNode(hasSetTextAction()).assertIsDisplayed()
        // Opening the chat marks every stored change of the conversation as read.
        assertTrue(db.changesForConversation(conversation).all { it.deliveryState == DeliveryState.READ })

        val send = ui.onNodeWithText("➤")
        // The send button stays disabled while the input is empty.
        send.assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("   ")
        send.assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextReplacement("Как дела?")
        send.performClick()
        shown("Как дела?")
        // The sent message shows a pending mark, because there is no connection to the friend for
        // delivery.
        shown("🕓")
        shown("Сообщения будут доставлены, когда вы подключитесь к другу.")
    }
}
