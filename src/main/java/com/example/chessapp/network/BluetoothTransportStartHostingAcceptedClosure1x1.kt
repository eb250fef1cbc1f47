package com.example.chessapp.network

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope

internal class BluetoothTransportStartHostingAcceptedClosure1x1(
  private val transport: BluetoothTransport,
) : suspend (CoroutineScope) -> BluetoothSocket? {
  // Blocks until a client connects; null when no server socket is open.
  override suspend fun invoke(scope: CoroutineScope): BluetoothSocket? {
    return transport.serverSocket?.accept()
  }
}
