package it.brasario.app.backend

/**
 * The token the app hands to the voice media service; expiresAt is in Unix seconds.
 */
data class RtcTokenData(
    val token: String? = null,
    val expiresAt: Long? = null
)
