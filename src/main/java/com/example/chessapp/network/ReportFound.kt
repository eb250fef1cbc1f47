package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope

/** Reports the players or hosts found so far. */
internal class ReportFound<T>(
    private val onFound: (List<T>) -> Unit,
    private val found: LinkedHashMap<String, T>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onFound(found.values.toList())
    }
}
