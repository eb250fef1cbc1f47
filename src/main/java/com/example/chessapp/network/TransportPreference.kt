package com.example.chessapp.network

/** Which transport [ConnectionManager] may use; AUTO tries all of them and fails over. */
enum class TransportPreference {
    AUTO,
    LAN,
    BLUETOOTH,
}
