package it.brasario.app.backend

/**
 * The ok flag defaults to false. Data and error are optional.
 */
data class CommunicationParticipantsResponse(
    val ok: Boolean = false,
    val data: CommunicationParticipantsData? = null,
    val error: ApiError? = null
)
