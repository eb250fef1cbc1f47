/*
 * Disposal result that stops LAN discovery on the held transport when the enclosing
 * DisposableEffect leaves composition.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chessapp.network.LanTransport

internal class StopLanDiscoveryOnDispose(
    private val lanTransport: LanTransport,
) : DisposableEffectResult {
    override fun dispose() {
        lanTransport.stopDiscovery()
    }
}
