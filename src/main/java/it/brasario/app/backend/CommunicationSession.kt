package it.brasario.app.backend

/**
 * An open session on a space. Every field defaults to null.
 */
data class CommunicationSession(
    val id: String? = null,
    val joinCode: String? = null,
    val rtcRoomName: String? = null
)
