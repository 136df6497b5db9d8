package it.brasario.app.backend

/**
 * The join code, sent trimmed and upper-cased.
 */
data class JoinCommunicationSessionRequest(
    val joinCode: String
)
