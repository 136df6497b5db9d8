package it.brasario.app.backend

/**
 * A ride or a group. Every field defaults to null, so callers check the ones they need.
 */
data class CommunicationSpace(
    val id: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val publicCode: String? = null,
    val ownerUserId: String? = null
)
