package it.brasario.app.backend

/**
 * The ok flag defaults to false. Data and error are optional.
 */
data class CommunicationSpacesResponse(
    val ok: Boolean = false,
    val data: CommunicationSpacesData? = null,
    val error: ApiError? = null
)
