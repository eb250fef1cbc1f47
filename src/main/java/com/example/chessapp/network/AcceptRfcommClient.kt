package com.example.chessapp.network

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope

internal class AcceptRfcommClient(
  private val transport: BluetoothTransport,
) : suspend (CoroutineScope) -> BluetoothSocket? {
  // Blocks until a client connects; null when no server socket is open.
  override suspend fun invoke(scope: CoroutineScope): BluetoothSocket? {
    return transport.serverSocket?.accept()
  }
}
