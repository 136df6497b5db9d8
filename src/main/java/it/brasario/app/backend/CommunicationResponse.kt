package it.brasario.app.backend

/**
 * The ok flag defaults to false. Data and error are optional.
 */
data class CommunicationResponse(
    val ok: Boolean = false,
    val data: CommunicationData? = null,
    val error: ApiError? = null
)
