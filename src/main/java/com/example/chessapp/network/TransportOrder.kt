package com.example.chessapp.network

/** The order ConnectionManager tries transports in: LAN before Bluetooth. */
internal class TransportOrder<T : ConnectionTransport> : Comparator<T> {

    override fun compare(a: T, b: T): Int = rank(a.type).compareTo(rank(b.type))

    private fun rank(type: TransportType): Int = when (type) {
        TransportType.LAN -> 0
        TransportType.BLUETOOTH -> 1
    }
}
