package it.brasario.app.backend

/**
 * Everyone who joined the session, including those who left; empty when there are none.
 */
data class CommunicationParticipantsData(
    val participants: List<CommunicationParticipant> = emptyList()
)
