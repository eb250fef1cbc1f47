/*
 * Connects a Bluetooth socket, blocking until done, and returns true on success or false when
 * connect throws an I/O error.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothSocket
import java.io.IOException
import kotlinx.coroutines.CoroutineScope

internal class ConnectRfcommSocket(
  private val socket: BluetoothSocket,
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean {
    return try {
      socket.connect()
      true
    } catch (e: IOException) {
      false
    }
  }
}
