/*
 * Disposal result that stops BLE discovery on the held transport when the enclosing
 * DisposableEffect leaves composition.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chessapp.network.BleTransport

internal class StopBleDiscoveryOnDispose(
    private val bleTransport: BleTransport,
) : DisposableEffectResult {
    override fun dispose() {
        bleTransport.stopDiscovery()
    }
}
