package it.brasario.app.backend

/**
 * Holds the private pair, or null when the answer has none.
 */
data class PrivatePairData(
    val privatePair: CommunicationPrivatePair? = null
)
