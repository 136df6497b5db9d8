package it.brasario.app.backend

/**
 * The ok flag defaults to false. Data and error are optional.
 */
data class PrivatePairResponse(
    val ok: Boolean = false,
    val data: PrivatePairData? = null,
    val error: ApiError? = null
)
