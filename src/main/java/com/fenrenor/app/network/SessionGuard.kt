package com.fenrenor.app.network

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Wysyła event SessionExpiredEvent, gdy sesja wygaśnie.
 */
object SessionGuard {
    // Kanał CONFLATED — przechowuje ostatni event, nawet jeśli nikt akurat
    // nie subskrybuje.
    private val channel = Channel<SessionExpiredEvent>(capacity = Channel.CONFLATED)
    /**
     * receiveAsFlow hands each event to only one collector, so several screens collecting this
     * split events rather than each getting a copy.
     */
    val expired: Flow<SessionExpiredEvent> = channel.receiveAsFlow()

    /** Anti-flood — najwyżej jeden event na 2 s. */
    private val lastEmitAt = AtomicLong(0L)

    fun expire(reason: String) {
        val now = System.currentTimeMillis()
        val prev = lastEmitAt.get()
        // Calls within 2 s of the last accepted one are dropped. For example, prev = 10 000 and
        // now = 11 500 gives a gap of 1 500, so nothing is sent.
        if (now - prev < 2_000L) return
        // If another thread updated lastEmitAt after the read, the swap fails and this call stays
        // silent, so only one racer emits.
        if (!lastEmitAt.compareAndSet(prev, now)) return
        // trySend never suspends here; an unread event is replaced by this one.
        channel.trySend(SessionExpiredEvent(reason))
    }
}
