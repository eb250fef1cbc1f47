/*
 * Defines an immutable name-and-address value compared by content.
 */
package com.example.chessapp.network

data class NearbyPlayer(
    val name: String,
    val address: String,
)
