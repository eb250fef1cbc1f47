/*
 * Runs as a coroutine body that GameViewModel launches for a network game, mirroring each
 * transport connection state into uiState. On a connect it sends the local profile once, clears
 * the disconnected flag and asks the peer for the moves after the last one known here. On a drop
 * or failure it raises the disconnected flag, unless the game is over or the opponent has left. It
 * stops when its job is cancelled, as leaveGame does with netJobs.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.sync.MoveChain

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ConnectionStateWatcher(
    private val transport: ConnectionTransport,
    private val viewModel: GameViewModel,
    private val profileSent: AtomicReference<Boolean?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transport.connectionState.collect { state ->
            viewModel._uiState.value = viewModel._uiState.value.copy(connectionState = state)
            // Our profile is sent only once, on the first successful connection
            if (state == ConnectionState.CONNECTED && profileSent.get() != true) {
                // profileSent is a fresh AtomicReference(false) for each startVsPlayerNetwork
                // call, so a new network start sends the profile again.
                profileSent.set(true)
                val myProfile = ProfileStore.get()
                transport.send(
                    GameMessage.ProfileMsg(
                        myProfile.userId,
                        myProfile.name,
                        myProfile.avatarBase64,
                        myProfile.backgroundBase64,
                        myProfile.elo
                    )
                )
            }
            when (state) {
                ConnectionState.CONNECTED -> {
                    val current = viewModel._uiState.value.copy(
                        opponentDisconnected = false
                    )
                    viewModel._uiState.value = current
                    // Every connect, reconnects included, requests the missing tail: the local
                    // chain's lastMoveId tells the peer where to resume, and the reply comes back
                    // as MoveSyncResponseMsg.
                    transport.send(
                        GameMessage.MoveSyncRequestMsg(viewModel.gameId, MoveChain.lastMoveId(viewModel.moveEvents.values))
                    )
                }
                ConnectionState.DISCONNECTED, ConnectionState.FAILED -> {
                    // A drop after the game ended or after the opponent's LeaveMsg is expected, so
                    // it is not shown as a disconnect.
                    val terminal = viewModel._uiState.value.status != GameStatus.ONGOING
                    if (!viewModel._uiState.value.opponentLeft && !terminal) {
                        viewModel._uiState.value = viewModel._uiState.value.copy(opponentDisconnected = true)
                    }
                }
                else -> Unit
            }
        }
    }
}
