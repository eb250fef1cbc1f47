/*
 * Sets up the app's process-wide stores and sound, then hosts a Compose navigation graph in which
 * every route shares one GameViewModel. Menu and setup screens first start a session on that view
 * model (against the AI, a puzzle, local play or network play) and only then navigate to "game" or
 * "puzzleSolve". Those screens therefore render whatever session was just started. Leaving a game
 * pops back to "menu" rather than one step, which skips the setup screens in between. Network
 * transports are built per visit to the nearby-connection route, but all of them run on a single
 * coroutine scope held for the whole graph.
 */
package com.example.chessapp

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportType
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendChatScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Entry activity that prepares global singletons and forwards lifecycle events to SoundManager.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize the central sound manager
        SoundManager.init(this)
        //Initialize the stats manager for game tracking
        Stats.init(this)
        // Initialize the game save store so saved games persist
        GameSaveStore.init(this)
        // Initialize the user identity profile
        ProfileStore.init(this)
        // Initialize the friends store
        FriendsStore.init(this)
        // Every init call runs before setContent, so the stores are ready before any screen
        // composed below can read them.
        setContent {
            StrategiX()
        }
    }

    override fun onResume() {
        super.onResume()
        // Lets SoundManager react when the app returns to the foreground.
        SoundManager.onAppResumed()
    }

    override fun onPause() {
        super.onPause()
        // The paired call when the app leaves the foreground.
        SoundManager.onAppPaused()
    }
}

/**
 * Builds the navigation graph with "menu" as the start route. Each destination wraps its
 * navigation and start calls in lambdas remembered on their inputs, so the same lambda instances
 * are passed to screens across recompositions.
 */
@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    // The view model is obtained once, outside the NavHost, so every destination receives this
    // same instance and shares its session state.
    val gameViewModel: GameViewModel = viewModel()
    val context = LocalContext.current
    // Remembered so it survives recomposition. With a SupervisorJob, a failing child coroutine
    // does not cancel its siblings.
    val networkScope = remember { CoroutineScope(SupervisorJob()) }
    val tracker = remember { PresenceTracker(context) }
    // Keyed on the tracker, so the view model receives it once for each remembered tracker
    // instance rather than on every recomposition.
    LaunchedEffect(tracker) { gameViewModel.setPresenceTracker(tracker) }

    NavHost(navController = navController, startDestination = "menu") {
        composable("menu") {
            val onPlay: () -> Unit = remember(navController) { { navController.navigate("game") } }
            val onQuickPlay: () -> Unit = remember(gameViewModel, navController) {
                {
                    // Quick play skips the setup screen and uses fixed choices: medium AI, the
                    // user as white, and a 10+0 rapid clock.
                    gameViewModel.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0)
                    navController.navigate("game")
                }
            }
            val onVsAiSetup: () -> Unit = remember(navController) { { navController.navigate("vsAiSetup") } }
            val onPuzzle: () -> Unit = remember(context, gameViewModel, navController) {
                {
                    // Resumes from the last puzzle recorded by Stats. If that id is not found, it
                    // falls back to puzzle 1. If neither exists, nothing starts and no navigation
                    // happens.
                    val id = Stats.lastPuzzleId()
                    val first = PuzzleRepository.byId(context, id) ?: PuzzleRepository.byId(context, 1)
                    if (first != null) {
                        gameViewModel.startPuzzle(first)
                        navController.navigate("puzzleSolve")
                    }
                }
            }
            val onVsPlayer: () -> Unit = remember(navController) { { navController.navigate("vsPlayerChoice") } }
            val onSettings: () -> Unit = remember(navController) { { navController.navigate("settings") } }
            val onAccount: () -> Unit = remember(navController) { { navController.navigate("account") } }
            val onFriends: () -> Unit = remember(navController) { { navController.navigate("friends") } }
            MainMenuScreen(
                viewModel = gameViewModel,
                onPlay = onPlay,
                onQuickPlay = onQuickPlay,
                onVsAiSetup = onVsAiSetup,
                onPuzzle = onPuzzle,
                onVsPlayer = onVsPlayer,
                onSettings = onSettings,
                onAccount = onAccount,
                onFriends = onFriends
            )
        }
        composable("settings") {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            SettingsScreen(onBack = onBack)
        }
        composable("account") {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            AccountScreen(onBack = onBack)
        }
        composable("friends") {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            val onOpenChat: (String, String) -> Unit = remember(navController) {
                { friendUserId, friendName ->
                    navController.navigate("friendChat/${Uri.encode(friendUserId)}/${Uri.encode(friendName)}")
                }
            }
            FriendsScreen(onBack = onBack, onOpenChat = onOpenChat)
        }
        composable("friendChat/{friendUserId}/{friendName}") { backStackEntry ->
            val friendUserId = Uri.decode(backStackEntry.arguments?.getString("friendUserId").orEmpty())
            val friendName = Uri.decode(backStackEntry.arguments?.getString("friendName").orEmpty())
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            FriendChatScreen(friendUserId = friendUserId, friendName = friendName, onBack = onBack)
        }
        composable("vsAiSetup") {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            val onStartGame: (AiDifficulty, PieceColor, TimeControl) -> Unit =
                remember(gameViewModel, navController) {
                    { difficulty, userColor, timeControl ->
                        gameViewModel.startVsAi(difficulty, userColor, timeControl)
                        // The session is started before navigating, so the game screen opens on
                        // the new AI game.
                        navController.navigate("game")
                    }
                }
            VsAiSetupScreen(onBack = onBack, onStartGame = onStartGame)
        }
        composable("game") {
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack("menu", inclusive = false) }
            }
            GameScreen(
                viewModel = gameViewModel,
                onBackToMenu = onBack
            )
        }
        composable("puzzleSolve") {
            val onBack: () -> Unit = remember(navController) {
                { navController.popBackStack("menu", inclusive = false) }
            }
            // Starting the next puzzle reuses the current route; the shared view model switches
            // puzzles without any navigation.
            val onNext: (Puzzle) -> Unit = remember(gameViewModel) {
                { next -> gameViewModel.startPuzzle(next) }
            }
            PuzzleSolveScreen(
                viewModel = gameViewModel,
                onBackToMenu = onBack,
                onNext = onNext
            )
        }
        composable("vsPlayerChoice") {
            // Two-player play branches here into a networked game or a game on this one device.
            val onNearby: () -> Unit = remember(navController) { { navController.navigate("connectionNearby") } }
            val onLocal: () -> Unit = remember(navController) { { navController.navigate("localPlaySetup") } }
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            VsPlayerChoiceScreen(onNearby = onNearby, onLocal = onLocal, onBack = onBack)
        }
        composable("localPlaySetup") {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            val onStartGame: (TimeControl, PieceColor) -> Unit = remember(gameViewModel, navController) {
                { timeControl, boardOrientation ->
                    gameViewModel.startVsPlayerLocal(timeControl, boardOrientation)
                    navController.navigate("game")
                }
            }
            LocalPlaySetupScreen(onBack = onBack, onStartGame = onStartGame)
        }
        composable("connectionNearby") {
            // Both transports are remembered only while this destination is composed, so returning
            // to it later creates fresh instances. Each one runs on the shared networkScope.
            val bleTransport = remember { BleTransport(context, networkScope) }
            val lanTransport = remember { LanTransport(context, networkScope) }
            val onHost: (TransportType, TimeControl) -> Unit =
                remember(bleTransport, lanTransport, gameViewModel, navController) {
                    { type, timeControl ->
                        val transport = when (type) {
                            // Only BLUETOOTH maps to the BLE transport; every other TransportType
                            // falls through to LAN.
                            TransportType.BLUETOOTH -> bleTransport
                            else -> lanTransport
                        }
                        // The hosting side always plays white and passes no join address.
                        gameViewModel.startVsPlayerNetwork(transport, PieceColor.WHITE, timeControl, iAmHost = true)
                        navController.navigate("game")
                    }
                }
            val onJoin: (TransportType, TimeControl, String?) -> Unit =
                remember(bleTransport, lanTransport, gameViewModel, navController) {
                    { type, timeControl, hostAddress ->
                        val transport = when (type) {
                            TransportType.BLUETOOTH -> bleTransport
                            else -> lanTransport
                        }
                        // The joining side always plays black and passes the host address from the
                        // connection screen, which may be null.
                        gameViewModel.startVsPlayerNetwork(
                            transport,
                            PieceColor.BLACK,
                            timeControl = timeControl,
                            iAmHost = false,
                            joinAddress = hostAddress
                        )
                        navController.navigate("game")
                    }
                }
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            // Both transports are passed to the screen as well, so it uses the same instances that
            // onHost and onJoin hand to the view model.
            ConnectionScreen(
                bleTransport = bleTransport,
                lanTransport = lanTransport,
                onHost = onHost,
                onJoin = onJoin,
                onBack = onBack
            )
        }
    }
}
