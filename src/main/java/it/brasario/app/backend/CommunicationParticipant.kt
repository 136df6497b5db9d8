package it.brasario.app.backend

/**
 * Status is the participant's standing in the session ("active", "left", "removed").
 */
data class CommunicationParticipant(
    val userId: String? = null,
    val displayName: String? = null,
    val status: String? = null,
    val presence: CommunicationPresence? = null
)
