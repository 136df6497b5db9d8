package it.brasario.app.backend

/**
 * A join answers the space under host; create and open answer it under space.
 */
data class CommunicationData(
    val space: CommunicationSpace? = null,
    val host: CommunicationSpace? = null,
    val session: CommunicationSession? = null
)
