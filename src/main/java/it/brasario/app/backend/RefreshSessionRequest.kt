package it.brasario.app.backend

/**
 * Both values come from the stored session.
 */
data class RefreshSessionRequest(
    val sessionId: String,
    val refreshToken: String
)
