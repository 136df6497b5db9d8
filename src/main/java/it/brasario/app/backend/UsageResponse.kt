package it.brasario.app.backend

/**
 * The ok flag defaults to false. Data and error are optional.
 */
data class UsageResponse(
    val ok: Boolean = false,
    val data: UsageData? = null,
    val error: ApiError? = null
)
