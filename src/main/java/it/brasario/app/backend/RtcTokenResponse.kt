package it.brasario.app.backend

/**
 * The ok flag defaults to false. Data and error are optional.
 */
data class RtcTokenResponse(
    val ok: Boolean = false,
    val data: RtcTokenResponseData? = null,
    val error: ApiError? = null
)
