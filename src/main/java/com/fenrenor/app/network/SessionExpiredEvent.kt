package com.fenrenor.app.network

/** Sent by [SessionGuard] when the backend says the session is no longer valid. */
data class SessionExpiredEvent(val reason: String)
