package com.example.chessapp.network

/** A host found by NSD on the local network; [id] is its service name. */
data class LanPeer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
)
