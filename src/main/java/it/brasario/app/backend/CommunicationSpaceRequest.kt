package it.brasario.app.backend

/**
 * Kind is "ride" or "group". A new clientRequestId is sent with every create call.
 */
data class CommunicationSpaceRequest(
    val kind: String,
    val name: String,
    val clientRequestId: String
)
