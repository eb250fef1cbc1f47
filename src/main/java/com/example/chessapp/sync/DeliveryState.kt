package com.example.chessapp.sync

/** Delivery progress of a locally created change. */
enum class DeliveryState { PENDING, SENT, DELIVERED, READ }
