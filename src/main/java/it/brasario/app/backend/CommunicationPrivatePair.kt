package it.brasario.app.backend

/**
 * A private channel between the pilot and one passenger of a session.
 */
data class CommunicationPrivatePair(
    val id: String? = null,
    val passengerUserId: String? = null
)
