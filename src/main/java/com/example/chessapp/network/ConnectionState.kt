/*
 * Link states that a transport reports and the connection manager mirrors.
 */
package com.example.chessapp.network

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED,
}
