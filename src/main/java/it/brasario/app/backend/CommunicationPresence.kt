package it.brasario.app.backend

/**
 * Online is null when the backend does not say.
 */
data class CommunicationPresence(
    val online: Boolean? = null
)
