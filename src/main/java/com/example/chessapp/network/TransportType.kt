/*
 * Kinds of link; TransportOrder ranks LAN before BLUETOOTH.
 */
package com.example.chessapp.network

enum class TransportType {
    BLUETOOTH,
    LAN,
}
