package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

enum class TimeControl(val initialMs: Long, val incrementMs: Long) {
    NO_LIMIT(0, 0),
    BLITZ_3_2(180_000, 2_000),
    BLITZ_5_0(300_000, 0),
    RAPID_10_0(600_000, 0),
    RAPID_15_10(900_000, 10_000);

    /** "5+0"; NO_LIMIT's label is "∞" (UIs show R.string.time_no_limit for it). */
    val label: String get() = if (this == NO_LIMIT) "∞" else "${initialMs / 60_000}+${incrementMs / 1000}"
}

data class ClockState(val whiteMs: Long, val blackMs: Long, val active: PieceColor?, val flagged: PieceColor?)

/** Counts down the active side in real time; a side reaching zero is flagged and the clock stops. NO_LIMIT never runs. */
class ChessClock(
    private val timeControl: TimeControl,
    private val scope: CoroutineScope,
    whiteMs: Long = timeControl.initialMs,
    blackMs: Long = timeControl.initialMs
) {
    private val _state = MutableStateFlow(ClockState(whiteMs, blackMs, null, null))
    val state: StateFlow<ClockState> = _state.asStateFlow()
    private var job: Job? = null
    private var lastNanos = 0L

    /** Starts ticking [side]. */
    fun start(side: PieceColor) {
        settle()
        job?.cancel()
        if (_state.value.flagged != null) return
        _state.value = _state.value.copy(active = side)
        if (timeControl == TimeControl.NO_LIMIT) return
        lastNanos = System.nanoTime()
        job = scope.launch {
            while (_state.value.active != null) {
                delay(100)
                settle()
            }
        }
    }

    /** Adds the increment to [by] and switches to the other side. */
    fun moveMade(by: PieceColor) {
        settle()
        val s = _state.value
        if (s.flagged != null) return
        val inc = timeControl.incrementMs
        _state.value = if (by == PieceColor.WHITE) s.copy(whiteMs = s.whiteMs + inc) else s.copy(blackMs = s.blackMs + inc)
        start(by.opposite())
    }

    /** Stops ticking and keeps the times. */
    fun stop() {
        settle()
        job?.cancel()
        job = null
        _state.value = _state.value.copy(active = null)
    }

    // Charges the real time since the last update to the active side; flags it at zero.
    private fun settle() {
        val s = _state.value
        val side = s.active ?: return
        if (timeControl == TimeControl.NO_LIMIT) return
        val ms = (System.nanoTime() - lastNanos) / 1_000_000
        lastNanos += ms * 1_000_000
        val left = ((if (side == PieceColor.WHITE) s.whiteMs else s.blackMs) - ms).coerceAtLeast(0)
        val next = if (side == PieceColor.WHITE) s.copy(whiteMs = left) else s.copy(blackMs = left)
        _state.value = if (left == 0L) next.copy(active = null, flagged = side) else next
    }
}
