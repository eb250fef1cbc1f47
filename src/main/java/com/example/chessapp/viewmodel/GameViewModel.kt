/*
 * Holds the single game for every mode and exposes it as uiState. Screens call the public methods,
 * which act on the private Game; publish() then copies the board into the state and hands a rules
 * ending to finish(), which records the result. Against the AI, play() saves the game and starts
 * an AI search on a background dispatcher; in a puzzle, each move is first checked against the
 * solution. Network moves are never played directly: they become linked events in moveEvents, and
 * rebuildFromEvents replays the whole chain, so local and remote moves take the same path. The
 * optional clock is created per game in newGame and reports through ClockStateCollector.
 */
package com.example.chessapp.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.ai.ChessAi
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.SavedGame
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Game
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.stats.Stats
import com.example.chessapp.sync.GameMoveEvent
import com.example.chessapp.sync.MoveChain
import com.example.chessapp.sync.SyncEngine
import com.example.chessapp.sync.SyncFrame
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one game shared by every screen: vs AI, same device, network and puzzles. State changes
 * happen on the main thread; network messages are posted there, sync frames run on [syncDispatcher].
 */
class GameViewModel : ViewModel() {
    /**
     * Internal so ClockStateCollector and ConnectionStateWatcher can write it; screens only see
     * the read-only uiState.
     */
    internal val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /** Id of the network game; the joiner's stays empty until it adopts the host's. */
    var gameId: String = ""
    /** The network game's moves by moveId, linked by previousMoveId. */
    val moveEvents = LinkedHashMap<String, GameMoveEvent>()

    /**
     * Replaced by newGame and rebuildFromEvents; maybeAiMove compares its captured Game by
     * identity to drop results meant for a replaced game.
     */
    private var game = Game()
    private var presenceTracker: PresenceTracker? = null
    private var clock: ChessClock? = null
    private var clockJob: Job? = null
    /**
     * True once the clock runs for this game; newGame and leaveGame clear it so the next touch or
     * move can start it.
     */
    private var clockStarted = false
    private var aiJob: Job? = null
    private var transport: ConnectionTransport? = null
    private val netJobs = mutableListOf<Job>()
    private var syncEngine: SyncEngine? = null
    /**
     * A single-thread slice of IO: sync frames and startSession both run here, so they never
     * overlap and syncEngine() builds at most one engine.
     */
    private val syncDispatcher = Dispatchers.IO.limitedParallelism(1)

    init {
        // Runs at construction, so a saved vs-AI game is resumed as soon as the view model exists.
        continueSavedGame()
    }

    /**
     * The menu's Continue: keeps the unfinished vs-AI game held here, else resumes the one GameSaveStore
     * holds (the view model may hold a puzzle or another game by now, or be new after a restart).
     */
    fun continueSavedGame() {
        // A game still held here is kept as it is rather than reloaded from storage.
        if (_uiState.value.hasUnfinishedGame) return
        val saved = GameSaveStore.load() ?: return
        leaveGame()
        // startClock is false, so the restored times wait for the user's first touch; whiteMs and
        // blackMs carry the saved remaining times.
        newGame(
            GameUiState(mode = GameMode.VS_AI, myColor = saved.userColor, boardOrientation = saved.userColor,
                aiDifficulty = saved.difficulty, timeControl = saved.timeControl),
            whiteMs = saved.whiteMs, blackMs = saved.blackMs, startClock = false
        )
        // Replays the saved UCI moves without sound or clock steps; entries Move.fromUci cannot
        // parse are skipped and game.play's result is ignored.
        saved.moves.mapNotNull(Move::fromUci).forEach { game.play(it) }
        publish()
        maybeAiMove()
    }

    fun setPresenceTracker(tracker: PresenceTracker) {
        presenceTracker = tracker
    }

    fun startVsAi(difficulty: AiDifficulty, userColor: PieceColor, timeControl: TimeControl) {
        leaveGame()
        // The old save is cleared because the new vs-AI game replaces it.
        GameSaveStore.clear()
        newGame(GameUiState(mode = GameMode.VS_AI, myColor = userColor, boardOrientation = userColor,
            aiDifficulty = difficulty, timeControl = timeControl))
        // If the user chose black, the AI moves first.
        maybeAiMove()
    }

    fun startVsPlayerLocal(timeControl: TimeControl, boardOrientation: PieceColor) {
        leaveGame()
        newGame(GameUiState(mode = GameMode.VS_PLAYER_LOCAL, boardOrientation = boardOrientation, timeControl = timeControl))
    }

    fun startVsPlayerNetwork(
        transport: ConnectionTransport,
        myColor: PieceColor,
        timeControl: TimeControl,
        iAmHost: Boolean,
        joinAddress: String? = null
    ) {
        // The same transport keeps its connection; a different one ends the previous game and its
        // link first.
        if (this.transport !== transport) leaveGame()
        // Old collectors are cancelled even when the transport is reused, so no watcher or retry
        // loop runs twice.
        netJobs.forEach { it.cancel() }
        netJobs.clear()
        this.transport = transport
        // The host makes the game id; the joiner learns it from the first events it merges.
        gameId = if (iAmHost) UUID.randomUUID().toString() else ""
        moveEvents.clear()
        newGame(GameUiState(mode = GameMode.VS_PLAYER_NETWORK, myColor = myColor, boardOrientation = myColor,
            timeControl = timeControl), startClock = false)
        // Sync frames go to syncDispatcher with failures caught by runCatching. Other messages go
        // to the main thread and are dropped if this transport was replaced in the meantime.
        transport.setOnMessageReceived { msg ->
            if (msg is GameMessage.SyncMsg) {
                viewModelScope.launch(syncDispatcher) {
                    runCatching { SyncFrame.fromJson(msg.frameJson)?.let { syncEngine()?.onFrame(it) } }
                }
            } else {
                viewModelScope.launch(Dispatchers.Main) { if (this@GameViewModel.transport === transport) onMessage(msg) }
            }
        }
        if (iAmHost) transport.startHosting() else transport.startDiscoveryAndConnect(joinAddress)
        netJobs += viewModelScope.launch(block = ConnectionStateWatcher(transport, this, AtomicReference(false)))
        netJobs += viewModelScope.launch {
            transport.connectionState.collect { state ->
                if (state == ConnectionState.CONNECTED) {
                    // Each connect starts a sync session; without a presence tracker syncEngine()
                    // is null and nothing runs.
                    launch(syncDispatcher) { runCatching { syncEngine()?.startSession() } }
                }
            }
        }
        // A link that drops after it was connected is opened again the way the game began, after a
        // short pause and until it connects, the game ends, the opponent leaves or the user does
        netJobs += viewModelScope.launch {
            val down = setOf(ConnectionState.DISCONNECTED, ConnectionState.FAILED)
            // Retries only begin after a first CONNECTED, so an initial connect that fails is not
            // retried by this loop.
            transport.connectionState.first { it == ConnectionState.CONNECTED }
            while (true) {
                transport.connectionState.first { it in down }
                // After the pause the state is read again: an ended game or an opponent who left
                // stops the loop, and a link that recovered by itself skips this round.
                delay(1_000L)
                val s = _uiState.value
                if (s.status != GameStatus.ONGOING || s.opponentLeft) return@launch
                if (transport.connectionState.value !in down) continue
                if (iAmHost) transport.startHosting() else transport.startDiscoveryAndConnect(joinAddress)
            }
        }
        if (iAmHost && transport is LanTransport) {
            // Only a LAN host launches HostAddressPoller, and its job is cancelled with the other
            // netJobs.
            netJobs += viewModelScope.launch(block = HostAddressPoller(transport, this))
        }
    }

    fun startPuzzle(puzzle: Puzzle) {
        leaveGame()
        Stats.setLastPuzzleId(puzzle.id)
        val start = Board.fromFen(puzzle.fen)
        // The board faces the side to move in the FEN; puzzleStarted stays false until
        // puzzleStart.
        newGame(GameUiState(mode = GameMode.PUZZLE, myColor = start.sideToMove, boardOrientation = start.sideToMove,
            puzzle = puzzle), start = start)
    }

    fun onSquareClicked(square: Int) {
        val s = _uiState.value
        if (!canMove(s)) return
        // Against the AI and on the same device the first touch starts the clock; a network clock
        // starts on the first move instead (clockAfterMove).
        if (s.mode != GameMode.VS_PLAYER_NETWORK) startClockIfIdle()
        // A click on a legal target of the selected piece makes a move; any other click reselects
        // or clears.
        val target = s.legalTargets.firstOrNull { it.to == square }
        if (s.selectedSquare != null && target != null) {
            if (target.promotion != null) {
                // A promotion needs a piece choice. The move waits in pendingPromotion without its
                // piece, which blocks canMove until onPromotionChosen.
                _uiState.update { it.copy(pendingPromotion = Move(target.from, target.to), selectedSquare = null, legalTargets = emptyList()) }
            } else {
                userMove(target)
            }
            return
        }
        val board = game.board
        val piece = board.pieceAt(square)
        // Clicking the selected square again, an empty square or an opponent's piece clears the
        // selection.
        if (piece != null && piece.color == board.sideToMove && square != s.selectedSquare) {
            SoundManager.playSelect()
            _uiState.update { it.copy(selectedSquare = square, legalTargets = board.legalMovesFrom(square)) }
        } else {
            _uiState.update { it.copy(selectedSquare = null, legalTargets = emptyList()) }
        }
    }

    fun onPromotionChosen(type: PieceType) {
        val pending = _uiState.value.pendingPromotion ?: return
        _uiState.update { it.copy(pendingPromotion = null) }
        // The pending move is cleared before userMove, so canMove no longer blocks input.
        userMove(Move(pending.from, pending.to, type))
    }

    fun resign() {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING) return
        // On the same device the side to move resigns; in every other mode the user's colour does.
        val loser = if (s.mode == GameMode.VS_PLAYER_LOCAL) game.board.sideToMove else s.myColor
        if (s.mode == GameMode.VS_PLAYER_NETWORK) transport?.send(GameMessage.ResignMsg)
        // The winner is the other side; for example, myColor BLACK resigning gives winner WHITE.
        finish(GameStatus.RESIGNED, loser.opposite())
    }

    fun offerDraw() {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING) return
        // A network draw needs the peer's DrawResponseMsg; every other mode ends drawn at once.
        if (s.mode == GameMode.VS_PLAYER_NETWORK) {
            transport?.send(GameMessage.DrawOfferMsg)
            _uiState.update { it.copy(drawOfferSent = true) }
        } else {
            finish(GameStatus.DRAW_AGREEMENT, null)
        }
    }

    fun respondDraw(accept: Boolean) {
        _uiState.update { it.copy(drawOfferReceived = false) }
        transport?.send(GameMessage.DrawResponseMsg(accept))
        // The reply is sent either way, and a game that ended meanwhile is not finished twice.
        if (accept && _uiState.value.status == GameStatus.ONGOING) finish(GameStatus.DRAW_AGREEMENT, null)
    }

    fun offerRematch() {
        transport?.send(GameMessage.RematchOfferMsg)
        _uiState.update { it.copy(rematchOfferSent = true) }
    }

    fun respondRematch(accept: Boolean) {
        _uiState.update { it.copy(rematchOfferReceived = false) }
        transport?.send(GameMessage.RematchResponseMsg(accept))
        // Accepting starts the rematch here; the offerer starts it on RematchResponseMsg, and both
        // sides derive the same id.
        if (accept) rematch()
    }

    fun sendChat(text: String?, imageBase64: String?) {
        // Needs text or an image; the local entry is added even without a transport.
        if (text.isNullOrBlank() && imageBase64 == null) return
        transport?.send(GameMessage.ChatMsg(text, imageBase64))
        _uiState.update { it.copy(chat = it.chat + ChatEntry(true, text, imageBase64, System.currentTimeMillis())) }
    }

    /** Same mode and options, new game; a network game offers a rematch instead. */
    fun playAgain() {
        val s = _uiState.value
        when (s.mode) {
            GameMode.VS_AI -> startVsAi(s.aiDifficulty, s.myColor, s.timeControl)
            GameMode.VS_PLAYER_LOCAL -> startVsPlayerLocal(s.timeControl, s.boardOrientation)
            GameMode.VS_PLAYER_NETWORK -> offerRematch()
            GameMode.PUZZLE -> puzzleRestart()
        }
    }

    /** Stops the clock; a network game sends LeaveMsg and disconnects. */
    fun leaveGame() {
        // Runs in every mode; the rest applies only while a transport is held.
        clock?.stop()
        clockStarted = false
        val t = transport ?: return
        // Cleared first, so messages that arrive late from this transport fail the identity check
        // in the message handler.
        transport = null
        netJobs.forEach { it.cancel() }
        netJobs.clear()
        t.send(GameMessage.LeaveMsg)
        // send() only queues: the link stays a moment so that LeaveMsg goes out
        viewModelScope.launch {
            delay(500)
            t.disconnect()
        }
    }

    fun puzzleStart() {
        _uiState.update { it.copy(puzzleStarted = true) }
    }

    fun puzzleHint() {
        // The next expected move is the solution entry at the current move count, because user
        // moves and replies are both stored there; after 2 moves, entry 2 is used. publish clears
        // the hint on the next move.
        val expected = _uiState.value.puzzle?.solution?.getOrNull(game.moves.size)?.let(Move::fromUci) ?: return
        _uiState.update { it.copy(hintSquare = expected.from) }
    }

    fun puzzleShowSolution() {
        _uiState.update { it.copy(puzzleSolutionShown = true) }
    }

    fun puzzleRestart() {
        val puzzle = _uiState.value.puzzle ?: return
        // Rebuilds the puzzle from its FEN, then marks it started so the board is enabled right
        // away.
        startPuzzle(puzzle)
        puzzleStart()
    }

    private fun canMove(s: GameUiState): Boolean {
        // No moves after the game ends or while a promotion choice is open.
        if (s.status != GameStatus.ONGOING || s.pendingPromotion != null) return false
        val mine = game.board.sideToMove == s.myColor
        // On the same device either side may move; every other mode requires the user's colour to
        // be on move.
        return when (s.mode) {
            GameMode.VS_AI -> mine && !s.aiThinking
            GameMode.VS_PLAYER_LOCAL -> true
            GameMode.VS_PLAYER_NETWORK -> mine
            GameMode.PUZZLE -> mine && s.puzzleStarted && !s.puzzleSolved
        }
    }

    private fun userMove(move: Move) {
        when (_uiState.value.mode) {
            GameMode.PUZZLE -> puzzleMove(move)
            GameMode.VS_PLAYER_NETWORK -> {
                // The event gets ply number game.moves.size + 1 and links to the chain's last id.
                // drop(4) keeps only the promotion letter of the UCI string: e7e8q gives "q" and
                // e2e4 gives null.
                val event = GameMoveEvent.create(gameId, ProfileStore.userId(), game.moves.size + 1, move.from, move.to,
                    move.toUci().drop(4).ifEmpty { null }, MoveChain.lastMoveId(moveEvents.values))
                // Stored before sending so the replay includes it; the move reaches game only
                // through rebuildFromEvents.
                moveEvents[event.moveId] = event
                transport?.send(GameMessage.MoveMsg(event))
                rebuildFromEvents()
            }
            else -> play(move)
        }
    }

    /** Checks the move against the solution; a right one is played with the reply that follows it. */
    private fun puzzleMove(move: Move) {
        val solution = _uiState.value.puzzle?.solution ?: return
        val index = game.moves.size
        // UCI strings are compared case-insensitively, and a move past the end of the solution
        // (getOrNull gives null) counts as wrong. The board is left unchanged so the user can try
        // again.
        if (!move.toUci().equals(solution.getOrNull(index), ignoreCase = true)) {
            _uiState.update { it.copy(puzzleWrongMove = true, selectedSquare = null, legalTargets = emptyList()) }
            return
        }
        _uiState.update { it.copy(puzzleWrongMove = false) }
        play(move)
        // The solution alternates user move and reply: at index 0 of a 4-move solution, entries 0
        // and 1 are played and entry 2 is expected next.
        solution.getOrNull(index + 1)?.let(Move::fromUci)?.let { play(it) }
        // Solved once the played moves cover the whole solution, including one of odd length that
        // ends on the user's move.
        if (game.moves.size >= solution.size) _uiState.update { it.copy(puzzleSolved = true) }
    }

    private fun play(move: Move): Boolean {
        val before = game.board
        // A move game.play refuses gets no sound, clock step or publish.
        if (!game.play(move)) return false
        if (before.isCapture(move)) SoundManager.playCapture() else SoundManager.playMove()
        // The mover is the side that was to move before the move.
        clockAfterMove(before.sideToMove)
        publish()
        if (_uiState.value.mode == GameMode.VS_AI) {
            // Saving after publish means a game that just ended is not saved again: finish cleared
            // the save and saveAiGame skips non-ONGOING games.
            saveAiGame()
            maybeAiMove()
        }
        return true
    }

    private fun maybeAiMove() {
        val s = _uiState.value
        if (s.mode != GameMode.VS_AI || s.status != GameStatus.ONGOING || game.board.sideToMove == s.myColor) return
        // Captures this Game so that a result for a game since replaced by newGame is discarded by
        // the g === game check.
        val g = game
        _uiState.update { it.copy(aiThinking = true) }
        aiJob = viewModelScope.launch {
            // The search runs on Default, off the main thread; aiJob lets newGame and finish
            // cancel it.
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(g.board, s.aiDifficulty) }
            _uiState.update { it.copy(aiThinking = false) }
            // A null move is not played, and aiThinking is cleared either way.
            if (move != null && g === game && _uiState.value.status == GameStatus.ONGOING) play(move)
        }
    }

    private fun saveAiGame() {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING || game.moves.isEmpty()) return
        // Without a clock both times are saved as 0.
        val times = clock?.state?.value
        GameSaveStore.save(SavedGame(s.aiDifficulty, s.myColor, s.timeControl, game.moves.map { it.toUci() },
            times?.whiteMs ?: 0L, times?.blackMs ?: 0L))
    }

    /** Replays the network game from the start along MoveChain's order of [moveEvents]. */
    private fun rebuildFromEvents() {
        val replay = Game()
        var capture = false
        // Events are replayed in MoveChain order; the first move play refuses stops the replay,
        // and later events are ignored.
        for (event in MoveChain.order(moveEvents.values).moves) {
            val move = Move(event.from, event.to, promotionOf(event.promotion))
            val isCapture = replay.board.isCapture(move)
            if (!replay.play(move)) break
            // Only the last played move decides whether the capture sound plays.
            capture = isCapture
        }
        // Same moves as before: no publish, sound or clock step.
        if (replay.moves == game.moves) return
        val before = game.moves.size
        game = replay
        // Only new moves step the clock, each by ply parity from the initial position: new moves
        // at indices 4 and 5 step White and then Black. A shorter replay just republishes.
        if (replay.moves.size > before) {
            if (capture) SoundManager.playCapture() else SoundManager.playMove()
            for (i in before until replay.moves.size) clockAfterMove(if (i % 2 == 0) PieceColor.WHITE else PieceColor.BLACK)
        }
        publish()
    }

    private fun promotionOf(letter: String?): PieceType? = when (letter?.lowercase()) {
        "q" -> PieceType.QUEEN
        "r" -> PieceType.ROOK
        "b" -> PieceType.BISHOP
        "n" -> PieceType.KNIGHT
        else -> null
    }

    /** Merges events of [eventsGameId]; a joiner without a game id adopts the host's. */
    private fun mergeEvents(eventsGameId: String, events: List<GameMoveEvent>) {
        if (eventsGameId != gameId) {
            // Once an id is set, events of another game are dropped; for a joiner, the first event
            // seen fixes the id.
            if (gameId.isNotEmpty()) return
            gameId = eventsGameId
        }
        events.filter { it.gameId == gameId }.forEach { moveEvents[it.moveId] = it }
        rebuildFromEvents()
    }

    private fun onMessage(msg: GameMessage) {
        when (msg) {
            is GameMessage.MoveMsg -> mergeEvents(msg.event.gameId, listOf(msg.event))
            is GameMessage.MoveSyncRequestMsg -> {
                val chain = MoveChain.order(moveEvents.values).moves
                // An absent or unknown lastMoveId gives -1, so drop(0) sends the whole chain.
                val known = chain.indexOfFirst { it.moveId == msg.lastMoveId }
                transport?.send(GameMessage.MoveSyncResponseMsg(gameId, chain.drop(known + 1)))
            }
            is GameMessage.MoveSyncResponseMsg -> mergeEvents(msg.gameId, msg.events)
            is GameMessage.ProfileMsg -> {
                // The opponent's profile is also marked seen and upserted into friends with the
                // time it arrived.
                _uiState.update { it.copy(opponentProfile = msg) }
                presenceTracker?.markSeen(msg.userId)
                FriendsStore.upsert(FriendEntry(msg.userId, msg.name, msg.avatarBase64, msg.backgroundBase64, msg.elo,
                    System.currentTimeMillis()))
            }
            GameMessage.ResignMsg ->
                if (_uiState.value.status == GameStatus.ONGOING) finish(GameStatus.RESIGNED, _uiState.value.myColor)
            GameMessage.DrawOfferMsg -> _uiState.update { it.copy(drawOfferReceived = true) }
            is GameMessage.DrawResponseMsg -> {
                _uiState.update { it.copy(drawOfferSent = false) }
                if (msg.accepted && _uiState.value.status == GameStatus.ONGOING) finish(GameStatus.DRAW_AGREEMENT, null)
            }
            GameMessage.RematchOfferMsg -> _uiState.update { it.copy(rematchOfferReceived = true) }
            is GameMessage.RematchResponseMsg -> {
                _uiState.update { it.copy(rematchOfferSent = false) }
                if (msg.accepted) rematch()
            }
            is GameMessage.ChatMsg -> _uiState.update {
                it.copy(chat = it.chat + ChatEntry(false, msg.text, msg.imageBase64, System.currentTimeMillis()))
            }
            GameMessage.LeaveMsg -> {
                // Stops the clock but leaves the status as it is; opponentLeft also ends the
                // reconnect loop.
                clock?.stop()
                _uiState.update { it.copy(opponentLeft = true) }
            }
            is GameMessage.SyncMsg -> Unit
        }
    }

    /** A new network game with colours swapped; both sides derive the same new game id. */
    private fun rematch() {
        val s = _uiState.value
        // Hashing the previous id with a fixed suffix gives both peers the same new id without a
        // message, and each further rematch hashes again.
        gameId = UUID.nameUUIDFromBytes("$gameId/rematch".toByteArray()).toString()
        moveEvents.clear()
        // Colours swap; the connection, opponent profile, chat and host address carry over, moves
        // start fresh, and the clock waits for the first move.
        newGame(GameUiState(mode = GameMode.VS_PLAYER_NETWORK, myColor = s.myColor.opposite(),
            boardOrientation = s.myColor.opposite(), timeControl = s.timeControl, opponentProfile = s.opponentProfile,
            connectionState = s.connectionState, hostAddressForManualEntry = s.hostAddressForManualEntry, chat = s.chat),
            startClock = false)
    }

    /** Runs on [syncDispatcher]: one engine per view model, sending through the current transport. */
    private fun syncEngine(): SyncEngine? {
        syncEngine?.let { return it }
        // Needs the app context from the presence tracker; without one, sync is skipped.
        val ctx = presenceTracker?.appContext ?: return null
        return SyncEngine(
            AppDatabase.get(ctx), DeviceIdentity.deviceId(ctx), ProfileStore.userId(),
            relayEnabled = { true },
            onApply = { change -> presenceTracker?.markSeen(change.userId) },
            sendFrame = { frame -> transport?.send(GameMessage.SyncMsg(frame.toJson())) }
        ).also { syncEngine = it }
    }

    private fun newGame(
        state: GameUiState,
        start: Board = Board.initial(),
        whiteMs: Long = state.timeControl.initialMs,
        blackMs: Long = whiteMs,
        startClock: Boolean = true
    ) {
        // The old AI search and clock collector are cancelled before the Game is replaced, so
        // neither acts on the new game.
        aiJob?.cancel()
        clockJob?.cancel()
        clock?.stop()
        clock = null
        clockStarted = false
        game = Game(start)
        // The whole state is replaced, dropping every flag of the previous game; callers pass in
        // what must carry over.
        _uiState.value = state
        publish()
        // With no limit there is no clock, and clockState stays null.
        if (state.timeControl == TimeControl.NO_LIMIT) return
        val c = ChessClock(state.timeControl, viewModelScope, whiteMs, blackMs)
        clock = c
        val collector = ClockStateCollector(this)
        clockJob = viewModelScope.launch {
            c.state.collect { clockState ->
                collector.emit(clockState)
                // After the collector sets TIMEOUT, this fills the winner once with the side
                // opposite the one that timed out; the winner != null check keeps later states
                // from rewriting it.
                _uiState.update {
                    if (it.status != GameStatus.TIMEOUT || it.winner != null) it
                    else it.copy(winner = it.timedOutSide?.opposite(), aiThinking = false, hasUnfinishedGame = false)
                }
            }
        }
        if (startClock) startClockIfIdle()
    }

    private fun startClockIfIdle() {
        val c = clock ?: return
        // At most one start per game, and never after the game has ended.
        if (clockStarted || _uiState.value.status != GameStatus.ONGOING) return
        c.start(game.board.sideToMove)
        clockStarted = true
    }

    private fun clockAfterMove(mover: PieceColor) {
        val c = clock ?: return
        if (clockStarted) {
            c.moveMade(mover)
        } else if (_uiState.value.mode == GameMode.VS_PLAYER_NETWORK) {
            // A stopped vs-AI or same-device clock waits for the user's touch (startClockIfIdle)
            c.start(mover.opposite())
            clockStarted = true
        }
    }

    /** Copies the game into the state, clearing selection and hint; ends the game when the rules do. */
    private fun publish() {
        val board = game.board
        // Every publish clears selection, targets and hint. hasUnfinishedGame reads the status
        // from before this call, and finish below resets it when the game ends.
        _uiState.update {
            it.copy(
                board = board, lastMove = game.lastMove, selectedSquare = null, legalTargets = emptyList(), hintSquare = null,
                kingInCheckSquare = if (board.isInCheck()) board.kingSquare(board.sideToMove) else null,
                hasUnfinishedGame = it.mode == GameMode.VS_AI && it.status == GameStatus.ONGOING && game.moves.isNotEmpty()
            )
        }
        val status = game.status()
        // The ONGOING check keeps a game that already ended, by resignation, agreement or timeout,
        // from being finished again.
        if (status != GameStatus.ONGOING && _uiState.value.status == GameStatus.ONGOING) {
            // On checkmate the side to move is mated, so the other side wins; any other ending
            // gets no winner.
            finish(status, if (status == GameStatus.CHECKMATE) board.sideToMove.opposite() else null)
        }
    }

    /** Ends the game once: stops clock and AI; vs AI records Stats and Elo, network records Elo. */
    private fun finish(status: GameStatus, winner: PieceColor?) {
        clock?.stop()
        aiJob?.cancel()
        val s = _uiState.value
        // Offers and the unfinished flag are cleared along with the result.
        _uiState.value = s.copy(status = status, winner = winner, aiThinking = false, hasUnfinishedGame = false,
            drawOfferSent = false, drawOfferReceived = false)
        // Score for Elo: 0.5 for a draw, 1.0 for a win, 0.0 for a loss; winner BLACK with myColor
        // WHITE gives 0.0.
        val score = when (winner) {
            null -> 0.5
            s.myColor -> 1.0
            else -> 0.0
        }
        when (s.mode) {
            GameMode.VS_AI -> {
                // A draw changes no Stats counter but still applies Elo with 0.5.
                if (winner == s.myColor) Stats.recordWinVsAi() else if (winner != null) Stats.recordLossVsAi()
                ProfileStore.applyEloDelta(ProfileStore.aiNominalElo(s.aiDifficulty), score)
                GameSaveStore.clear()
            }
            // Results on the same device and in puzzles record nothing.
            GameMode.VS_PLAYER_NETWORK -> ProfileStore.applyEloDelta(s.opponentProfile?.elo ?: ProfileStore.DEFAULT_ELO, score)
            else -> Unit
        }
    }
}
