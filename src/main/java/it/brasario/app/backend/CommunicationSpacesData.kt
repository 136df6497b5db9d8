package it.brasario.app.backend

/**
 * The caller's saved spaces; empty when there are none.
 */
data class CommunicationSpacesData(
    val spaces: List<CommunicationSpace> = emptyList()
)
