package com.example.chessapp.sync

import com.example.chessapp.data.local.AppDatabase

/**
 * Transport-agnostic delta-sync engine. It computes what to send from the local
 * [AppDatabase] and produces frames; the connection layer only moves frames
 * between peers.
 *
 * The engine is synchronous ([onFrame] handles a frame and sends any response
 * through [sendFrame] before returning).
 *
 * Protocol: on connect, exchange Hello{knownIds}; each side then streams only
 * the changes the other lacks (minus anything the peer already acked), batched
 * and ack-driven for backpressure. Dedupe happens on insert, and relaying is
 * gated by [relayEnabled] and by the change itself.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val selfDeviceId: String,
    private val selfUserId: String,
    /** Whether relaying changes for other users is enabled. */
    private val relayEnabled: () -> Boolean,
    /** Delivers a change addressed to this user, for the app to apply. */
    private val onApply: (Change) -> Unit,
    private val sendFrame: (SyncFrame) -> Unit
) {
    /** Peer currently connected. */
    private var peerDeviceId: String? = null
    private var peerKnownIds: Set<String> = emptySet()
    /**
     * Holds the changes still to be sent to the current peer; each Hello rebuilds it from scratch.
     */
    private var pendingQueue: List<Change> = emptyList()
    private val batchSize = 25

    /** Begin a session: advertise our know-set to the peer. */
    fun startSession() {
        sendFrame(SyncFrame.Hello(selfDeviceId, selfUserId, db.allChangeIds()))
    }

    fun onFrame(frame: SyncFrame) {
        when (frame) {
            is SyncFrame.Hello -> handleHello(frame)
            is SyncFrame.Delta -> handleDelta(frame)
            is SyncFrame.Ack -> handleAck(frame)
        }
    }

    private fun handleHello(h: SyncFrame.Hello) {
        peerDeviceId = h.deviceId
        peerKnownIds = h.knownChangeIds
        // Seeing a Hello counts as direct contact with that user, so presence is refreshed at
        // receive time.
        db.updatePresence(h.userId, System.currentTimeMillis(), "local")
        val acked = db.ackedIdsFor(h.deviceId)
        // Ids the peer announced plus ids it acked before are excluded, so a reconnect does not
        // resend acked changes even if the peer's Hello omits them.
        pendingQueue = db.changesMissingFor(h.knownChangeIds + acked)
        sendNextBatch()
    }

    private fun sendNextBatch() {
        if (pendingQueue.isEmpty()) return
        val batch = pendingQueue.take(batchSize)
        // Dropping before sending means a batch that is never acked is not resent in this session;
        // the next Hello recomputes what is missing.
        pendingQueue = pendingQueue.drop(batch.size)
        sendFrame(SyncFrame.Delta(batch, remaining = pendingQueue.size))
    }

    private fun handleDelta(d: SyncFrame.Delta) {
        val ackIds = ArrayList<String>(d.changes.size)
        for (change in d.changes) {
            // Invalid changes are neither stored nor acked, so the sender keeps them unacked.
            if (!change.integrityValid()) continue
            val addressedToMe = change.targetUserId == null || change.targetUserId == selfUserId
            val inserted = db.insertChange(change, addressedToMe)
            // Duplicates are acked too, so the sender stops offering a change we already store.
            ackIds.add(change.changeId) // durable = inserted or already had it
            if (inserted) {
                // Only new inserts reach onApply and relay, so a redelivered change is never
                // applied twice.
                if (addressedToMe) onApply(change)
                maybeRelay(change, addressedToMe)
            }
        }
        if (ackIds.isNotEmpty()) sendFrame(SyncFrame.Ack(selfDeviceId, ackIds))
    }

    private fun maybeRelay(change: Change, addressedToMe: Boolean) {
        if (!relayEnabled()) return
        // Never forward a change we were the intended endpoint of.
        if (addressedToMe && change.targetUserId != null) return
        if (!change.canRelay()) return
        if (!change.type.relayable) return
        // The relayed copy is only stored; peers get it through their next Hello diff.
        db.insertChange(change.relayed())
    }

    private fun handleAck(a: SyncFrame.Ack) {
        db.markAcked(a.deviceId, a.changeIds)
        // Each Ack releases exactly one more batch, so at most one unacked Delta is in flight.
        sendNextBatch() // backpressure: the peer drained, send more
    }

    /** Number of queued changes not yet sent to the peer. */
    fun remainingCount(): Int = pendingQueue.size

    /** Convenience for app code: mint, store locally, and push to the live peer. */
    fun recordLocal(
        type: ChangeType,
        payload: String,
        version: Long,
        targetUserId: String? = null,
        conversationId: String? = null
    ): Change {
        val change = Change.create(
            deviceId = selfDeviceId,
            userId = selfUserId,
            type = type,
            payload = payload,
            version = version,
            targetUserId = targetUserId,
            conversationId = conversationId
        )
        db.insertChange(change, true)
        // Sent directly, outside pendingQueue and batching; remaining 0 because it is a single
        // push.
        if (peerDeviceId != null) sendFrame(SyncFrame.Delta(listOf(change), 0))
        return change
    }
}
